/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request
 * intent at a time, chosen by the ACTION_ strings. Each step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so the static helpers can report progress to
 * other components. Results go out as local broadcasts that carry the EXTRA_ values. The loaded or
 * expanded playlist is kept in a static field, which expand and save read, so a load or
 * setCurrentPlaylist must come first. Cancel requests are seen in onStartCommand on the main
 * thread, which sets flags that the worker checks.
 */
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

public class Audio476056_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance; an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Mirrors the stored status; broadcastError sends this value, and onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The action prefix contains "Audio476056." but the extra prefix below does not, so receivers
     * must use the constants rather than build the strings.
     */
    public static String getActionPrefix() {
        return "com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "com.brineria.mobilelegendsringtone.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Private, so only createLoadIntent sets it, to 0. Intents built elsewhere get the one-day
     * default applied in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_TAG = "com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy mark these as cancelled on the main thread
	 * while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Once set, it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    public Audio476056_PlaylistManager() {
        super(Audio476056_PlaylistManager.class.getSimpleName());
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREF_TAG, MODE_PRIVATE);
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read preferences, not the field, so any component can query the state without
     * a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is set first. commit writes synchronously, so a reader elsewhere sees the new
     * status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 means the saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio476056_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the playlist only when loading succeeds and its age is within maxAgeMillis. Every
     * other outcome returns null, and the status then tells the cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                long preLoadTime = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    // Example: read at 10,000 with timestamp 4,000 gives an age of 6,000, which
                    // passes a one-day limit. A timestamp later than the read time gives a
                    // negative age, which is rejected whenever a limit is set.
                    long playlistAge = preLoadTime - this.loader.timestamp;
                    if ((maxAgeMillis <= 0) || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        loaded = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; the static field is set later, by
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        loaded = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // On cancel the status stays LOADING, for the caller to turn into
                    // CANCELLED_LOADING; a failure sets ERROR_LOADING.
                    loaded = null;
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                loaded = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                loaded = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it must exist before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the save, so it is left alone; an active load or expand
        // is cancelled.
        if (status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so isLoadingOrExpanding is true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day, 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation can come from the flag, the loader or a builder from an earlier
                    // expand; any of these overrides the load result.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || 
							(this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful load.
                                currentPlaylist = playlist;
                                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(playlistLoaded);
                            }

                        } else {
                            // The status extra tells receivers why there is no playlist: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy is taken so the checks and the build all use the same playlist,
                // even if the static field changes.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    Playlist playlist = null;

                    // A missing extra gives 0, which getStringArray cannot resolve.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(filename));

                    // The flag is checked once, before the build. Later cancellation is only seen
                    // through the builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current id and name. The metadata copied
                            // below keeps the expanded playlist the same apart from its tracks.
                            this.expander = new Playlist.PlaylistBuilder(
                                    current.id,
                                    current.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                this.expander.sourceUrl =
                                        current.sourceUrl;
                                this.expander.category = current.category;
                                this.expander.author = current.author;
                                this.expander.artworkUrl = current.artworkUrl;
                                // The four arrays are passed together as matching per-track lists.
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // A cancelled builder wins even when a playlist was built.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The expanded playlist is kept in AudioService before the static
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING. PLAYLIST_SAVED
                        // follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently stored; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a busy
        // worker. The cancel intent is still passed to super and later ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the loader with one that wraps the playlist, so onDestroy and cancel act on the
     * save. Rejected input or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(playlistSaved);
                return;
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this; null
     * ids are simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
