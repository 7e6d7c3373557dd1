/*
 * Plays the screens' playlists from Playlist objects kept in handedOver under their ids. Intents
 * to onStartCommand choose play, pause, stop, next or previous, and bound screens call the public
 * getters and setters. When a play intent names a playlist that is not in the map, loadAndPlay
 * sends that playlist's manager a load request and waits for its broadcast before it plays.
 * playTrack builds a fresh MediaPlayer for each track and prepares it asynchronously; onPrepared
 * starts it, onCompletion moves the playlist on, and onError ends playback. The state field
 * changes only in setState, which copies it into the playlist, broadcasts it, and starts or stops
 * foreground mode.
 */
package com.brineria.mobilelegendsringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the screens' playlists with MediaPlayer, started by intents and bound by the screens.
 * Every change of state goes out as a local broadcast, and a foreground notification names the
 * track while one plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState broadcasts these as name() strings in EXTRA_STATE, so receivers compare against the
     * exact constant names, and renaming a constant changes what they receive.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * onStartCommand dispatches on these actions and ignores any other action; getPlayAction and
     * the other getters hand them to callers that build intents.
     */
    static final String ACTION_PLAY = "com.brineria.mobilelegendsringtone.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.brineria.mobilelegendsringtone.audio.action.PAUSE";
    static final String ACTION_STOP = "com.brineria.mobilelegendsringtone.audio.action.STOP";
    static final String ACTION_NEXT = "com.brineria.mobilelegendsringtone.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.brineria.mobilelegendsringtone.audio.action.PREVIOUS";

    /**
     * A play intent without EXTRA_TRACK_INDEX reads as -1, meaning no row was chosen, so play()
     * resumes or starts the current track.
     */
    static final String EXTRA_TRACK_INDEX = "com.brineria.mobilelegendsringtone.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.brineria.mobilelegendsringtone.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.brineria.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.brineria.mobilelegendsringtone.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brineria.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.brineria.mobilelegendsringtone.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.brineria.mobilelegendsringtone.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.brineria.mobilelegendsringtone.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's filter must accept that
     * category.
     */
    static final String BROADCAST_STATE_CHANGED = "com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.brineria.mobilelegendsringtone.broadcast.ERROR";

    /**
     * Every startForeground call reuses NOTIFICATION_ID, so each new state replaces the one
     * notification instead of adding another.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** Playlists the managers handed over, by playlist id. */
    static final Map<String, Playlist> handedOver = new ConcurrentHashMap<>();

    /** Position in ms that the next track starts from. */
    public int startIndex;

    /**
     * setResumePending sets this flag, and the next setPlaylist whose list has a valid current
     * index clears it and starts that track.
     */
    private boolean resumePending;
    /**
     * Null until a play intent or setPlaylist supplies a list; the player is null between tracks
     * and after a stop.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only while a manager's load broadcast is awaited; at most one waits at a time.
     */
    private BroadcastReceiver loadReceiver;

    /** A manager loaded this playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Lists without an id are skipped because ConcurrentHashMap rejects null keys, and play()
        // looks lists up by id anyway.
        if (playlist != null && playlist.id != null) {
            handedOver.put(playlist.id, playlist);
        }
    }

    /** A manager expanded a playlist into this new one, which replaces the kept copy. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // A put under an existing id replaces the kept list, but play() picks up the new one only
        // when it switches from a different id.
        if (expanded != null && expanded.id != null) {
            handedOver.put(expanded.id, expanded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before both onStartCommand and onBind.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Releases the player and leaves foreground first, then drops any pending load receiver so
        // a late load broadcast cannot start playback in a destroyed service.
        stopPlayback();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, so it does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause only takes effect while Playing; during Preparing the player has not
            // started, so the request is dropped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL bypasses ONE_TRACK repeat; when advance returns false (empty list, or the end
            // with repeat off) the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // At the start with repeat off, previous() returns false and nothing restarts, though
            // it sets the first row in play order as current if no row was current.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not restart this service on its own after the process dies; playback
        // resumes only through a new intent.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // -1 means the intent chose no row.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The playlist changes only when the intent names a different id; an id missing from
        // handedOver hands the request to loadAndPlay, and this call ends.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist kept = handedOver.get(playlistId);
            if (kept == null) {
                loadAndPlay(intent, playlistId, index);
                return;
            }
            setPlaylist(kept);
        }
        if (playlist == null) {
            return;
        }
        // For example, paused on row 2: index -1 or 2 resumes the same player, while index 3 calls
        // playTrack(3). When nothing is paused and no index is given, the current row plays, or
        // row 0 when the current index is -1.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    /**
     * Asks the playlist's manager to load the list, then plays the track once the manager
     * broadcasts that it handed the list over.
     */
    private void loadAndPlay(Intent intent, final String playlistId, final int index) {
        // Both the manager's broadcast prefix and its load PendingIntent are required; without
        // either, the request is dropped with no broadcast.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (prefix == null || loadIntent == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // Shows the title from the intent while the list is still loading.
            setNowPlayingText(title);
        }
        // A newer load request replaces an older one, so the older list is never played.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // The receiver is one-shot and unregisters on whichever of the three broadcasts
                // comes first. It plays only if handedOver holds the id by then, so a broadcast
                // that arrives before the list was handed over plays nothing.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                Playlist loaded = handedOver.get(playlistId);
                if (loaded != null) {
                    setPlaylist(loaded);
                    // setPlaylist may already have started a track if a resume was pending; an
                    // index of -1 here ends in Stopped, because setCurrentIndex keeps -1 and
                    // leaves no current item.
                    playTrack(index);
                }
            }
        };
        // With prefix "p." the filter matches "p.broadcast.PLAYLIST_LOADED",
        // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR"; the added category lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // A cancelled PendingIntent means no broadcast will ever come, so the receiver is
            // removed at once.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private void playTrack(int index) {
        // Every track gets a new MediaPlayer, and the previous one is released before the index
        // moves.
        releasePlayer();
        // setCurrentIndex turns any out-of-range index into -1, which leaves no current item, so
        // playback ends in Stopped.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The title and TRACK_CHANGED go out before preparation, so screens update even if opening
        // the source then fails.
        setNowPlayingText(currentItem.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset locators are relative to the playlist's folder: folder "sounds" and uri
                // "a.mp3" open "sounds/a.mp3", while a null or empty folder opens the uri as it
                // is.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // The offset and length select the asset's bytes within the file that the
                    // descriptor refers to.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                // Every non-asset type is passed to MediaPlayer as a URL or path string.
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast, and the notification posted, before prepareAsync; onPrepared
            // or onError follows later.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also catches argument and state errors that setDataSource throws;
            // fail releases the player, stops playback and broadcasts the error.
            fail(currentItem);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startIndex is a one-shot seek: the first track prepared after it is set consumes it, and
        // it then returns to 0.
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
            startIndex = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With ONE_TRACK repeat, advance(COMPLETED) returns true without moving, so playTrack
        // replays the same row; at the end with repeat off, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        fail(currentItem);
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message is the error_unable_to_play string, filled in with the failed track's title.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, item.title));
        broadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        // Avoids broadcasting Stopped a second time; the player is released either way.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the last state, so a screen holding only the playlist can read
            // it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
        // Stopped removes the notification and ends foreground mode; any other state posts the
        // notification again, which refreshes its text and ongoing flag.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        // A null text becomes "", so the notification and getNowPlayingText never see null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Names the track; a tap opens the screen that owns the playlist. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; creating the same channel id again on
        // each build only updates the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        // The playlist id is the owning screen's class name, so a tap opens that activity, reusing
        // it when it is already on top, and marks the launch with the fromNotification extra.
        open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification is marked ongoing only while Playing, using the state that setState has
        // just stored.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(state == PlaybackState.Playing)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** When a resume is pending, the new playlist's current track starts at once. */
    public void setPlaylist(Playlist playlist) {
        // Replacing the list does not stop or release the current player.
        this.playlist = playlist;
        // A pending resume is consumed only when the new list has a current row; otherwise the
        // flag stays set for a later call.
        if (resumePending && playlist != null && playlist.getCurrentIndex() != -1) {
            resumePending = false;
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared in the player. */
    public boolean hasTrack() {
        // A player also exists during Preparing, but position, duration and seeking are only used
        // once it is Playing or Paused.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Played from a URL rather than from the app's own files. */
    public boolean isStreaming() {
        // True for a non-asset track as soon as its player exists, including while it is
        // Preparing.
        return currentItem != null && !currentItem.isAsset() && player != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds into the track, or -1 without one. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 without one. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Without a track the seek is ignored; the broadcast carries the requested position, not
        // the one the player actually reaches.
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Takes effect at the next advance or previous; with no playlist the change is lost.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report the defaults, SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * These getters return the action constants so bound callers can build control intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
