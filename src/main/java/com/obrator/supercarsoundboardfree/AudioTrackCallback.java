/*
 * Forwards remote metadata for the stored item to the activity's showTrackInfo; on error codes -3
 * and -1 it keeps the error text in lastBadHtml and ignores all other codes.
 */
package com.obrator.supercarsoundboardfree;

final class AudioTrackCallback implements RemoteTrackInfoTask.Callback {
    final Audio112231 audio;
    final AudioItem item;

    AudioTrackCallback(Audio112231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata meta) {
        audio.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String info, int code) {
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = info;
                break;
        }
    }
}
