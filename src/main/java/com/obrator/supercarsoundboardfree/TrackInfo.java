package com.obrator.supercarsoundboardfree;

/**
 * Artist, album and year tags of a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
