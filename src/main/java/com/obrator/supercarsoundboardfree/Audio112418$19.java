package com.obrator.supercarsoundboardfree;

import android.widget.Toast;

final class Audio112418$19 implements Runnable {
    final Audio112418 owner;

    Audio112418$19(final Audio112418 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3, then shows a long toast (duration 1).
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
