package com.obrator.supercarsoundboardfree;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. doInBackground returns the metadata, or null when the lookup
 * failed; the result goes to the callback on the main thread. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onTrackInfoResponse(metadata);
    }
}
