package com.brineria.mobilelegendsringtone;

/**
 * Receives, on the main thread, the metadata a track-info task read; info is never null.
 */
public interface TrackInfoCallback {
    /**
     * Called from onPostExecute. An unreadable source arrives as a TrackInfo with every field
     * null.
     */
    void onTrackInfo(TrackInfo info);
}
