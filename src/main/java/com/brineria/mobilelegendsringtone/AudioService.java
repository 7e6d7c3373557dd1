package com.brineria.mobilelegendsringtone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Playlists the managers handed over, by playlist id. */
    static final Map<String, Playlist> handedOver = new ConcurrentHashMap<>();

    /** A manager loaded this playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            handedOver.put(playlist.id, playlist);
        }
    }

    /** A manager expanded this playlist into a new one, so the kept copy is out of date. */
    public static void onPlaylistExpanded(Playlist previous) {
        if (previous != null && previous.id != null) {
            handedOver.remove(previous.id);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
