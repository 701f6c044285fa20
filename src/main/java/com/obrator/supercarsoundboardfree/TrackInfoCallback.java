package com.obrator.supercarsoundboardfree;

/**
 * Receives the result of a track info lookup on the main thread: the metadata on success
 * (ShoutcastMetadata.empty() for a file lookup), null when the lookup failed. A cancelled lookup
 * reports nothing.
 */
interface TrackInfoCallback {
    void onTrackInfoResponse(ShoutcastMetadata metadata);
}
