package com.obrator.supercarsoundboardfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * How the gallery sets a wallpaper: through the ATTACH_DATA chooser or directly.
 */
final class WallpaperSettings {

    private WallpaperSettings() {
    }

    /** From Gingerbread on the photo is offered to the system's "set as" chooser. */
    static boolean isChooserRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Whether setting the wallpaper directly, when no app takes the chooser, is switched off. The
     * app has no such switch, so the direct fallback is always on.
     */
    static boolean isSettingDisabled() {
        return false;
    }

    /** Opens the system's display settings, where the wallpaper is chosen. */
    static void promptToEnableSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    }
}
