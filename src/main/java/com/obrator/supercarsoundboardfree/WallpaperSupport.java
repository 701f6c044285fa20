package com.obrator.supercarsoundboardfree;

import android.os.Build;

/**
 * Whether this Android release can set wallpapers the way the gallery does.
 */
final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /** True before Android 2.0, which added the WallpaperManager the gallery sets wallpapers with. */
    static boolean isUnavailable() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
