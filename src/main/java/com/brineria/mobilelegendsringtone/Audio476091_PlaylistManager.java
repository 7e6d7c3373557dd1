package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist of screen Audio476091 one request at a time on the
 * IntentService worker thread, keeps its status in preferences and reports each outcome as a
 * local broadcast.
 */
public class Audio476091_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, extras the shorter one below; senders and receivers
     * must use these constants rather than spelling names out.
     */
    private static final String PREFIX = "com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * readStatus reads the same file, so the screen sees the status of a request run on this
     * service's worker.
     */
    private static final String PREFS_NAME = "com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /** One day, the age limit of a LOAD that names none. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

    /** Shared by every instance and the screen for the process lifetime; LOAD and EXPAND replace it. */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /** Volatile: CANCEL and onDestroy run on the main thread while a request runs on the worker. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /** Never reset, so every later request this instance handles counts as cancelled. */
    private volatile boolean cancelled;

    public Audio476091_PlaylistManager() {
        super("Audio476091_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** The stored status, UNKNOWN if none was ever stored. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws for a stored name that is no longer a PlaylistStatus constant, so
        // renaming a constant breaks reading an older stored status.
        return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These read the stored status, not the field, so they work from any component without an
     * instance of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** A LOAD of the file that accepts it whatever its age. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476091_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check in loadPlaylist off; a LOAD without this extra is limited to
        // DEFAULT_MAX_AGE_MILLISECS.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Committed at once, so readStatus elsewhere sees it before the next step. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_STATUS, status.name()).commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish; loads and expansions are cancelled.
        Playlist.PlaylistLoader loader = this.loader;
        // savePlaylist also keeps its saver in loader, so the status check is what spares a
        // running save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        Playlist.PlaylistBuilder expander = this.expander;
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** CANCEL acts here, on the main thread, so it reaches the request the worker is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            Playlist.PlaylistLoader loader = this.loader;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            Playlist.PlaylistBuilder expander = this.expander;
            if (expander != null) {
                expander.cancel();
            }
            // IntentService drops requests still queued once it is destroyed.
            stopSelf();
        }
        // CANCEL is queued as well, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            handleLoad(intent.getStringExtra(EXTRA_FILENAME),
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS));
        } else if (ACTION_EXPAND.equals(action)) {
            handleExpand(intent);
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE saves whatever playlist is loaded at this moment, which may be null.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL was handled in onStartCommand.
    }

    private void handleLoad(String filename, long maxAgeMillis) {
        // Set first, so isLoadingOrExpanding is true even for a filename that is rejected next.
        setStatus(PlaylistStatus.LOADING);
        if (filename == null || filename.isEmpty()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked before the result, so a cancelled request is reported as cancelled even when the
        // file was read.
        if (isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (playlist != null) {
            // Set before the broadcast, so receivers reading getLoadedPlaylist get the new one.
            loadedPlaylist = playlist;
            Intent loaded = broadcast(BROADCAST_PLAYLIST_LOADED);
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loaded);
        } else {
            // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoaded = broadcast(BROADCAST_PLAYLIST_NOT_LOADED);
            // loadPlaylist has just set the status that explains the failure.
            notLoaded.putExtra(EXTRA_STATUS, status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoaded);
        }
    }

    private boolean isCancelled() {
        Playlist.PlaylistLoader loader = this.loader;
        Playlist.PlaylistBuilder expander = this.expander;
        // The loader and expander fields may hold objects from an earlier request of this
        // instance.
        return cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
    }

    /** Null when the file is missing, unreadable, older than maxAgeMillis (if above 0) or the load was cancelled. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Published so CANCEL and onDestroy, on the main thread, can reach the load in progress.
        this.loader = loader;
        try {
            // Age counts from when the request started. With the default limit of 86,400,000 ms, a
            // file stamped 90,000,000 ms earlier is STALE.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load leaves the status at LOADING; handleLoad then sets
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = start - loader.timestamp;
            // A timestamp later than the start (negative age) is also STALE when a limit applies.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /** Builds a new playlist from the arrays the intent names, keeping the loaded one's id, name and details. */
    private void handleExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once, so a LOAD that replaces the static field meanwhile does not change the base.
        Playlist base = loadedPlaylist;
        if (base == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename still asks for the save, which then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expanded = null;
        // A cancel that arrived earlier skips building altogether.
        if (!cancelled) {
            Resources resources = getResources();
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(base.id, base.name);
            this.expander = expander;
            expander.sourceUrl = base.sourceUrl;
            expander.category = base.category;
            expander.author = base.author;
            expander.artworkUrl = base.artworkUrl;
            // A missing id extra is 0, for which getStringArray throws.
            expanded = expander.addTracks(
                    resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
        }
        // The local expander is out of scope here, so this reads the field.
        if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, base.id);
        } else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, base.id);
        } else {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService learns of the expansion before loadedPlaylist is replaced and before
            // the broadcast.
            AudioService.onPlaylistExpanded(expanded);
            loadedPlaylist = expanded;
            Intent expandedIntent = broadcast(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // After the broadcast, so listeners see the expansion even if the save fails.
            if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
            }
        }
    }

    /** A null playlist or an empty filename is an ERROR_SAVING without a write. */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !filename.isEmpty()) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
            // Held in loader so CANCEL reaches it, while onDestroy spares it because of the SAVING
            // status.
            loader = saver;
            try {
                saver.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = broadcast(BROADCAST_PLAYLIST_SAVED);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, and a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, or these intents do not match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Carries the status just set, and the filename and playlist id when known. */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
