/*
 * Fills Audio112418's track-info fields for one item without reading any tags, then opens dialog
 * 2. It takes the same steps as the info-loaded callback does on a null result, except that
 * getShuffleMode runs before the fields are set.
 */
package com.obrator.supercarsoundboardfree;

/**
 * Opens dialog 2 with only the item's title and description, blanking every other track-info
 * field.
 */
final class Audio112418_AudioTrackSelectedRunnable implements Runnable {
    final Audio112418 owner;
    final AudioItem item;

    Audio112418_AudioTrackSelectedRunnable(final Audio112418 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is not left open beneath dialog 2.
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.getShuffleMode();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
