/*
 * Handles save requests one at a time on the IntentService worker thread. onHandleIntent turns the
 * parcelled map into JSON bytes, writes them to a file named after the target with ".tmp" added,
 * then renames or discards that file and hands the outcome to reply.
 */
package com.obrator.supercarsoundboardfree;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map of the intent (extra AUDIO_CACHE) as JSON to the named file (extra
 * FILENAME) in the app's files folder, and replies SAVED, CANCELLED or ERROR with the file name.
 * The map goes to a temporary file that replaces the named one only when complete, so a save
 * stopped by the service's destruction leaves the old file in place.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.obrator.supercarsoundboardfree.extra.AUDIO_CACHE");
        // Any missing piece leads to ERROR, with the name echoed back just as it was received.
        if (filename == null || filename.length() == 0 || cache == null) {
            reply("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        File file = new File(getFilesDir(), filename);
        // For example, "cache.json" is written as "cache.json.tmp" in the same folder, so the
        // rename stays within one directory.
        File tempFile = new File(getFilesDir(), filename + ".tmp");
        try {
            // The whole JSON text is built in memory before the file is opened, so a JSONException
            // never leaves a partial temporary file.
            byte[] data = cache.toJson().toString().getBytes("UTF-8");
            OutputStream out = new FileOutputStream(tempFile);
            try {
                out.write(data);
            } finally {
                // The stream is closed in finally, so a failed write still releases the file
                // before the catch below deletes it.
                out.close();
            }
            // Cancellation is checked only after the write has finished, and it wins even though
            // the data is complete.
            if (cancelled) {
                tempFile.delete();
                reply("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.CANCELLED", filename);
            } else if (tempFile.renameTo(file)) {
                reply("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.SAVED", filename);
            } else {
                tempFile.delete();
                reply("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.ERROR", filename);
            }
        } catch (IOException | JSONException e) {
            // The temporary file is removed on every failure path, so a half-written copy is not
            // left behind.
            tempFile.delete();
            reply("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void reply(String action, String filename) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // As with the loader, receivers must list CATEGORY_DEFAULT in their filters to get these
        // broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
