/*
 * Runnable that removes one of the activity's dialogs and shows a long toast saying that track
 * info could not be fetched.
 */
package com.obrator.supercarsoundboardfree;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio112231 audio;

    TrackInfoErrorRunnable(Audio112231 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
