/*
 * Fills Audio112418's track-info fields for one list item from the tags read for it, then opens
 * track-info dialog 2.
 */
package com.obrator.supercarsoundboardfree;

/**
 * Bound to a single item; the title and description always come from that item, never from the
 * tags.
 */
final class Audio112418_AudioInfoLoadedCallback implements AudioInfoListener {
    final Audio112418 owner;
    final AudioItem item;

    Audio112418_AudioInfoLoadedCallback(final Audio112418 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 and the timer are cleared before dialog 2 opens, so they do not outlast the
        // result.
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so values from
        // an earlier item never show.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here because these tags come from a file, not from a
        // stream.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        // The flag is raised before showDialog(2), so anything that reads it while the dialog is
        // being built sees it as true.
        this.owner.showingTrackInfo = true;
        this.owner.getShuffleMode();
        this.owner.showDialog(2);
    }
}
