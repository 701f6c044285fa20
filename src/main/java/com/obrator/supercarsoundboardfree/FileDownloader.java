/*
 * Handles queued download intents one at a time on the IntentService worker thread, while
 * onStartCommand on the main thread can raise cancelRequested for the uri now downloading.
 * onHandleIntent checks the extras and target file, opens the connection, checks the HTTP status
 * and content type, then copies the body in 8 KB chunks, testing the cancel flag before each read.
 * Every outcome goes out as a broadcast keyed by FROM_URI; refusals before the transfer send ERROR
 * without DOWNLOADING first.
 */
package com.obrator.supercarsoundboardfree;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file per intent, from extra FROM_URI to extra TO_PATH, on a worker thread. It
 * broadcasts DOWNLOADING when a download starts, then DOWNLOADED, CANCELLED or ERROR. A response
 * whose content type is listed in UNACCEPTABLE_MIME_TYPES is refused with ERROR. A cancelled or
 * failed download leaves no partial file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Uri of the download in progress, or null. Written on the worker thread and read in
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String currentUri;
    /**
     * Set on the main thread and read by the copy loop on the worker thread; volatile so the loop
     * sees the change.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled on arrival because queued intents wait behind the running download.
        // It stops only the download of its uri that is in progress.
        if (intent != null && "com.obrator.supercarsoundboardfree.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI");
            // A CANCEL counts only when its uri equals the download in progress; a queued download
            // of the same uri is not touched.
            if (uri != null && uri.equals(currentUri)) {
                cancelRequested = true;
            }
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.obrator.supercarsoundboardfree.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.obrator.supercarsoundboardfree.extra.OVERWRITE", false);
        // A missing list skips the content-type check.
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obrator.supercarsoundboardfree.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing or empty source or target fails before DOWNLOADING is sent.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, getString(R.string.download_failed, fromUri));
            return;
        }
        final File file = new File(toPath);
        // An existing file is kept unless OVERWRITE is set.
        if (file.exists() && !overwrite) {
            broadcastError(fromUri, getString(R.string.download_file_exists, toPath));
            return;
        }

        // currentUri is set before DOWNLOADING goes out so a CANCEL sent in reply can match it,
        // and the flag is reset so a cancel aimed at an earlier download cannot stop this one.
        currentUri = fromUri;
        cancelRequested = false;
        broadcast("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath);
        URLConnection connection = null;
        try {
            // Any URL scheme opens here; only HTTP connections get the status check.
            connection = new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                // getResponseCode makes the request; a status such as 404 sends ERROR before any
                // file is written.
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code > 299) {
                    broadcastError(fromUri, getString(R.string.download_failed, fromUri));
                    // Returns inside the try still run the finally block, which disconnects and
                    // clears currentUri.
                    return;
                }
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and case ignored: "Audio/MPEG; charset=binary" becomes
                // "audio/mpeg" and is compared with each lowercased entry.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        broadcastError(fromUri, getString(R.string.download_unacceptable_type, fromUri, mimeType));
                        return;
                    }
                }
            }
            File dir = file.getParentFile();
            if (dir != null) {
                // Missing parent folders are created before the file is opened.
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is tested before each read, so a cancel stops the copy at the next
                    // chunk boundary.
                    while (!cancelRequested && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancelled transfer removes its partial file before CANCELLED goes out.
            if (cancelRequested) {
                file.delete();
                broadcast("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.CANCELLED", fromUri, toPath);
            } else {
                Intent downloaded = newBroadcast("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
                // AUTOPLAY is passed on only with DOWNLOADED.
                downloaded.putExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", autoplay);
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // Any I/O failure while connecting or copying removes the file and sends ERROR.
            file.delete();
            broadcastError(fromUri, getString(R.string.download_failed, fromUri));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // Cleared on every path, so later CANCEL intents no longer match.
            currentUri = null;
        }
    }

    private Intent newBroadcast(String action, String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", fromUri);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH", toPath);
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(newBroadcast(action, fromUri, toPath));
    }

    /**
     * Unlike the other broadcasts, ERROR carries the message and no TO_PATH.
     */
    private void broadcastError(String fromUri, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", fromUri);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
