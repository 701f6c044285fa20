/*
 * Static checks and the folder path used for downloaded tracks; both switches return the same
 * mount check.
 */
package com.obrator.supercarsoundboardfree;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded tracks are kept and whether caching can be used. The app has no settings screen
 * for the cache, so caching and downloads are on whenever the external storage that holds the
 * cache directory is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isAvailable() {
        // Only read-write mounted storage counts; MEDIA_MOUNTED_READ_ONLY makes caching
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When false, downloaded flags are cleared without looking for the files.
     */
    static boolean isCacheEnabled() {
        return isAvailable();
    }

    /**
     * When false, queued downloads are not restarted.
     */
    static boolean isDownloadEnabled() {
        return isAvailable();
    }

    /**
     * The app's own folder on external storage.
     */
    static File getCacheDirectory() {
        // Resolves to the external storage root plus
        // Android/data/com.obrator.supercarsoundboardfree/cache/audio.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obrator.supercarsoundboardfree/cache/audio");
    }
}
