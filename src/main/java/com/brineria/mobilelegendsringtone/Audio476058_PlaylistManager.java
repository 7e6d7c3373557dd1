/*
 * Runs playlist commands (load, expand, save and cancel) one at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and as a status stored in private
 * SharedPreferences. Load reads a file through Playlist.PlaylistLoader, rejects it if it is older
 * than a maximum age, and publishes it in the static loadedPlaylist field. Expand rebuilds that
 * playlist with tracks from four string-array resources through Playlist.PlaylistBuilder and may
 * then save it. Save writes loadedPlaylist to a file, so expand and save act only on a playlist
 * set by an earlier load or setLoadedPlaylist. Cancel arrives through onStartCommand, which sets
 * volatile flags that the worker checks after each blocking step.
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

/**
 * An {@link IntentService} subclass for processing playlist-related commands in the
 * background and persisting its state accross launches.
 */
public class Audio476058_PlaylistManager extends IntentService
{
    // Intent parameters
    private static final String PACKAGE_NAME = "com.brineria.mobilelegendsringtone";
    /**
     * Prefixes every action and broadcast name and also names the SharedPreferences file, so
     * changing it leaves a previously persisted status unread.
     */
    private static final String PM_PACKAGE_NAME = "com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_LOAD = PM_PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PM_PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PM_PACKAGE_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PM_PACKAGE_NAME + ".action.CANCEL";

    /**
     * Expand reads these array resource ids with a default of 0; a missing extra passes 0 to
     * getStringArray, which throws Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Not intent parameters
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    // Preferences
    private static final String PREFS_FILE = PM_PACKAGE_NAME;
    /**
     * Key under which setStatus writes the status name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    // Broadcast actions
    public static final String PM_BROADCAST_PACKAGE_NAME =PM_PACKAGE_NAME + ".broadcast";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see them;
     * each intent also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PM_BROADCAST_PACKAGE_NAME + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_BROADCAST_PACKAGE_NAME + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PM_BROADCAST_PACKAGE_NAME + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PM_BROADCAST_PACKAGE_NAME + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PM_BROADCAST_PACKAGE_NAME + ".ERROR";

    // Loader for the currently loading or saving playlist
    private volatile Playlist.PlaylistLoader loader = null;

    // Expander for the currently expanding playlist
    private volatile Playlist.PlaylistBuilder expander = null;

    // Playlist being currently processed (may be null)
    private static Playlist loadedPlaylist = null;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Was cancelled?
    private volatile boolean cancelled = false;

    // Local Broadcast Manager reference
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a service instance.
     */
    public Audio476058_PlaylistManager()
    {
        // The string passed to IntentService names its worker thread.
        super("Audio476058_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the contents of a playlist.
     * @param context - calling context.
     * @param filename - container file (XML format).
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Setting both the action and the component lets the system deliver the intent here and
        // lets onHandleIntent dispatch on the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476058_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its staleness test, so the file loads whatever
        // its age; without this extra onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * data passed the age test; otherwise it returns null with the reason left in status. It sends
     * no broadcast itself, but it hands a fresh playlist to AudioService before onHandleIntent
     * publishes it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        Playlist playlist = null;
        // Stored in the shared field so onStartCommand and onDestroy can cancel it from the main
        // thread while load blocks.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not add to
                // the computed age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled() || loader.hasFailed()) == false) {
                    long ageMilliSec = currentTime - loader.timestamp;
                    // Example with a max age of 86400000: a timestamp 90000000 ms before now gives
                    // 90000000 > 86400000, so the result is STALE and null; a timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAgeMilliSec > 0 && (ageMilliSec < 0 || ageMilliSec> maxAgeMilliSec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded( playlist );
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // Caught before IOException because FileNotFoundException is a subclass of it,
                // which keeps a missing file distinct from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from SharedPreferences
     * @param wrapper
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the persisted value, not the instance field, so any component can call this even
        // when no service instance exists.
        SharedPreferences prefs = wrapper.getSharedPreferences(
                PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String restored = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException when the stored name matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(restored);
        }

        return status;
    }

    /**
     * Gets the prefix to be used for intent filter actions.
     * @return String
     */
    public static String getActionPrefix() {
        // The trailing dot lets callers test an action with startsWith against every action name
        // above.
        return PM_PACKAGE_NAME + ".";
    }

    /**
     * Configures the reference of the Loaded Playlist.
     * @param playlist - Loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        // The static field is shared by every instance in the process, so a playlist set here is
        // what a later expand or save acts on.
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus st = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand builds a
        // playlist and may save it afterwards.
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Persists a playlist to a file.
     * @param playlist - playlist to be saved.
     * @param filename - target file for persistence in XML format.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or missing filename or a null playlist fails at once, with no loader created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the shared field, but onDestroy leaves it running because status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // sees the final status.
                setStatus(PlaylistStatus.SAVED);
                // Notify activity
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when loader.save throws IOException; the success path returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Configures the current status of the Manager.
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
        // Keeps the in-memory and persisted copies equal; commit writes synchronously, so the new
        // value is stored before any broadcast that follows, and the worker thread absorbs the
        // blocking.
        this.status = status;

        // Update preferences
        SharedPreferences prefs = getSharedPreferences(
                PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an ERROR intent using the local broadcast manager.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so every caller sets the failure status first and the
        // broadcast then carries that reason.
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    /**
     * Gets the reference of the Loaded Playlist.
     * @return Playlist (null if not loaded or error occurred)
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastError and the result broadcasts depend on this manager, which is ready because
        // the framework calls onCreate before delivering any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Load action
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is committed first so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            // An empty or missing filename fails without creating a loader.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Check cancel status
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // Notify activity
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published just before the broadcast so a receiver calling getLoadedPlaylist
                    // gets this playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Notify activity
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        // Expand action
        } else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the static field so a concurrent setLoadedPlaylist cannot change the
            // source mid-expand.
            final Playlist existing = loadedPlaylist;
            final String playlistId = (existing != null) ? existing.id : null;
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving; a null filename with the flag set still reaches
            // savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfter = ("".equals(filename)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (existing == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                Resources rsrc = getResources();
                if (rsrc != null) {
                    // Create and initialize expander
                    expander = new Playlist.PlaylistBuilder(existing.id, existing.name);
                    if (expander != null) {
                        String[] files = rsrc.getStringArray(filesResourceId);
                        String[] titles = rsrc.getStringArray(titlesResourceId);
                        String[] descriptions = rsrc.getStringArray(descriptionsResourceId);
                        String[] trackTypes = rsrc.getStringArray(trackTypesResourceId);
                        expander.author = existing.author;
                        expander.sourceUrl = existing.sourceUrl;
                        expander.category = existing.category;
                        expander.artworkUrl = existing.artworkUrl;
                        // The four arrays are passed in parallel; how they are paired into tracks
                        // is decided by addTracks.
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Check cancel status
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist before loadedPlaylist is
                // replaced with it.
                AudioService.onPlaylistExpanded( expanded );

                // Notify activity
                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Swapped only after AudioService has been notified, matching the order in the
                    // comment above.
                    loadedPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs after the expand broadcast, so status moves from EXPANDED through
                // SAVING to SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError( null, playlistId );
            }
        // Save action
        } else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again; a null loadedPlaylist or bad filename turns it into
            // ERROR_SAVING through its guard.
            setStatus(PlaylistStatus.SAVING);
            // Save action
            final Playlist existing = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(existing, filename);
        } else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as the intent is sent, so a cancel takes effect while the
     * worker is still busy instead of waiting behind queued intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id asks the service to stop even with intents still queued;
            // onDestroy then cancels any running load or expand.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
