/*
 * Reads title, artist, album and year of a remote sound: doInBackground opens the first URL with a
 * MediaMetadataRetriever, and onPostExecute passes the result to the callback.
 */
package com.brineria.mobilelegendsringtone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a sound file at a URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; the empty header map sends the request with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened yields a blank TrackInfo instead of null, so the
            // callback always receives an object.
            return new TrackInfo();
        } finally {
            try {
                // In finally so the retriever is released on the success and the failure path
                // alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * extractMetadata returns null for a key the file lacks, so any of the four fields can be
     * null.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
