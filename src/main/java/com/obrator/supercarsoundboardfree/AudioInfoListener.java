/*
 * One-method callback; Audio112418_AudioInfoLoadedCallback implements it for a single list item.
 */
package com.obrator.supercarsoundboardfree;

/**
 * Receives the tags read from a track; null when none could be read.
 */
interface AudioInfoListener {
    void onInfoLoaded(TrackInfo info);
}
