/*
 * Track-info callback that removes one of the activity's dialogs, fills the activity's track-info
 * fields from the item and the loaded info, using empty strings when the info is null, refreshes
 * the playlist view, reloads the shuffle mode and shows another dialog.
 */
package com.obrator.supercarsoundboardfree;

final class AudioInfoLoadedCallback implements AudioInfoListener {
    final Audio112231 audio;
    final AudioItem item;

    AudioInfoLoadedCallback(Audio112231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.loadShuffleMode();
        audio.showDialog(2);
    }
}
