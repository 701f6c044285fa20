/*
 * Calls File.delete on every given path on the AsyncTask worker thread and passes the combined
 * result to an optional callback on the main thread.
 */
package com.obrator.supercarsoundboardfree;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports on the main thread
 * whether every one of them was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails; a file that
            // does not exist counts as a failure, and no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback just drops the result.
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
