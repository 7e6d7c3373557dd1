/*
 * Reads the tags of a sound stored in the app's assets and passes the resulting TrackInfo to the
 * callback given at construction. A sound that cannot be read yields an empty TrackInfo, not an
 * error.
 */
package com.brineria.mobilelegendsringtone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a sound in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. Its offset and length pick the sound out of the
            // packed asset file.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
            return RemoteInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo();
        } finally {
            try {
                retriever.release();
                descriptors[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
