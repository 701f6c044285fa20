/*
 * Routes the results of a remote lookup for one item back to its Audio112418 screen.
 */
package com.obrator.supercarsoundboardfree;

/**
 * Bound to one AudioItem. Metadata goes to the owner's track-info display. Only error codes -3 and
 * -1 keep the HTML; all other codes are dropped.
 */
final class Audio112418_AudioTrackCallback implements RemoteTrackInfoTask.Callback {
    final Audio112418 owner;
    final AudioItem item;

    Audio112418_AudioTrackCallback(final Audio112418 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata shoutcastMetadata) {
        // The bound item is passed along with the metadata, so the screen receives both the list
        // entry and what the lookup found.
        this.owner.showTrackInfo(this.item, shoutcastMetadata);
    }

    @Override
    public final void onError(final String badHtml, final int code) {
        // Only these error codes carry the unparsable HTML
        switch (code) {
            case -3:
            case -1: {
                // Overwrites any HTML kept earlier. A later error with another code leaves the
                // previously kept HTML in place.
                this.owner.lastBadHtml = badHtml;
                break;
            }
            default: {
                break;
            }
        }
    }
}
