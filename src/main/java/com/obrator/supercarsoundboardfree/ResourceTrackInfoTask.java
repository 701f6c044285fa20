package com.obrator.supercarsoundboardfree;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track that is not bundled, given by its uri (the file's URL), with
 * MediaMetadataRetriever. Delivers ShoutcastMetadata.empty() when the track could be read, null
 * when not.
 */
class ResourceTrackInfoTask extends TrackInfoTask<String> {

    ResourceTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return ShoutcastMetadata.empty();
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a uri it
            // cannot read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
