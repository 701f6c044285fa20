/*
 * Starts an activity from a given one using a prepared intent, and adds no flags or checks of its
 * own.
 */
package com.obrator.supercarsoundboardfree;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one screen from another.
 */
final class ActivityLauncher {

    private ActivityLauncher() {
    }

    static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
