/*
 * Ends a failed track-info lookup on Audio112418 by closing dialog 3 and telling the user that the
 * info could not be fetched.
 */
package com.obrator.supercarsoundboardfree;

import android.widget.Toast;

final class Audio112418_TrackInfoErrorRunnable implements Runnable {
    final Audio112418 owner;

    Audio112418_TrackInfoErrorRunnable(final Audio112418 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3, then shows a long toast.
        this.owner.removeDialog(3);
        // The owner is an Activity, so it serves as the toast's context.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
