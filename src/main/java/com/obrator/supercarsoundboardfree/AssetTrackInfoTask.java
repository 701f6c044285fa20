/*
 * Checks on a background worker whether a bundled sound can be opened by the platform's media
 * reader. The result carries no tags, only success (an empty metadata object) or failure (null),
 * and the callback given to TrackInfoTask receives it.
 */
package com.obrator.supercarsoundboardfree;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled sound, given as an open AssetFileDescriptor, with MediaMetadataRetriever.
 * Delivers ShoutcastMetadata.empty() when the sound could be read, null when not. The
 * descriptor is closed afterwards.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; a call with no arguments throws
        // ArrayIndexOutOfBoundsException before any reading starts.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out this sound inside the packaged file, since an
            // asset descriptor can point into a file it shares with other assets.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return ShoutcastMetadata.empty();
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // cannot read.
            return null;
        } finally {
            // release and close sit in separate try blocks, so a failure while releasing still
            // lets the descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
