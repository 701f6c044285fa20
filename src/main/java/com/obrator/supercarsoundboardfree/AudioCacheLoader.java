/*
 * Runs as an IntentService, so load requests are handled one at a time on a single worker thread.
 * onHandleIntent turns the file name into a file, parses it into a map through
 * AudioCacheMap.fromJson, and passes the outcome to reply. The cancelled flag set by onDestroy
 * decides between CANCELLED and LOADED.
 */
package com.obrator.supercarsoundboardfree;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the named file (extra FILENAME) in the app's files folder and replies
 * LOADED with the map (extra AUDIO_CACHE), CANCELLED or ERROR, each with the file name. A file
 * that does not exist yet loads as a new, empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the worker thread.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may hand over a null intent; in that case no reply is sent at all.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
        // Receivers get back the same null or empty name they sent, together with ERROR.
        if (filename == null || filename.length() == 0) {
            reply("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.ERROR", filename, null);
            return;
        }
        File file = new File(getFilesDir(), filename);
        AudioCacheMap cache;
        try {
            // A missing file is not an error: for example, the first load of a name that has never
            // been saved yields an empty map with the current cache path.
            if (file.exists()) {
                cache = AudioCacheMap.fromJson(new JSONObject(readText(file)));
            } else {
                cache = new AudioCacheMap();
            }
        } catch (IOException | JSONException e) {
            reply("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.ERROR", filename, null);
            return;
        }
        // Cancellation is checked only after parsing has finished, and the parsed map is then
        // dropped.
        if (cancelled) {
            reply("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.CANCELLED", filename, null);
        } else {
            reply("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.LOADED", filename, cache);
        }
    }

    private static String readText(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            // Reads in 8 KB chunks and keeps the whole file in memory before it is decoded.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Decoded as UTF-8, the same encoding AudioCacheSaver writes.
        return bytes.toString("UTF-8");
    }

    private void reply(String action, String filename, AudioCacheMap cache) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // A broadcast that carries a category only matches receivers whose filters list that
        // category, so listeners must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILENAME", filename);
        if (cache != null) {
            // The map is attached only on LOADED and travels as a Parcelable extra.
            intent.putExtra("com.obrator.supercarsoundboardfree.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(intent);
    }
}
