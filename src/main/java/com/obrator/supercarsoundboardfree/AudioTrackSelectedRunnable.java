/*
 * Runnable that shows info for an item without remote metadata: it removes one dialog, hides the
 * refresh action, reloads the shuffle mode, fills the title and description from the item with the
 * other fields blank, refreshes the playlist and shows another dialog.
 */
package com.obrator.supercarsoundboardfree;

final class AudioTrackSelectedRunnable implements Runnable {
    final Audio112231 audio;
    final AudioItem item;

    AudioTrackSelectedRunnable(Audio112231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.loadShuffleMode();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
