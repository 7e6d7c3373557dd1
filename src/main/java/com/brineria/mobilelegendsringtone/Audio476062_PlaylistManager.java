/*
 * Runs playlist work in a background IntentService: LOAD reads a playlist file and checks its age,
 * EXPAND rebuilds the current playlist with tracks taken from string-array resources, and SAVE
 * writes the current playlist to a file. Requests are queued and handled one at a time by
 * onHandleIntent on the worker thread. CANCEL is caught earlier, in onStartCommand on the main
 * thread, so it can flag the running loader or builder at once. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so static helpers can read it from any activity.
 * Results reach the app as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field shared by all instances.
 */
package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio476062_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by broadcastError and the LOAD branch; volatile
     * because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * With its trailing dot stripped, this string also names the shared-preferences file that
     * setStatus writes and getStatus reads.
     */
    public static String getPrefix() { return "com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager."; }
    /**
     * Reference to one of the currently loaded Playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced on every load and save; volatile so onStartCommand and onDestroy on the main thread
     * see the loader the worker is using and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND; like loader, it can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Obtained in onCreate, so it is ready before the first onHandleIntent call that broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL and never cleared on this instance, so LOAD and EXPAND requests handled later
     * by the same instance also report cancellation.
     */
    private volatile boolean cancelled = false;

    public Audio476062_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio476062_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so an in-progress write is not marked cancelled;
        // only loads that are pending or running are flagged.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING, loadPlaylist then sets the outcome status, and the branch
            // below turns that outcome into one broadcast.
            if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME");
                // Without this extra, files older than 86400000 ms (one day) count as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading and goes straight to ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    // Try to load from the file.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first, so a playlist loaded just before CANCEL
                    // arrived is discarded rather than published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        // Playlist not loaded or stale.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the reason set by loadPlaylist, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (null != playlist) {
                        // New or updated playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // This gets the currently loaded playlist.
                Playlist oldPlaylist = currentPlaylist;
                // Without a loaded playlist there is nothing to expand, so the else branch reports
                // ERROR_EXPANDING with neither a filename nor an id.
                if (null != oldPlaylist) {
                    String playlistId = oldPlaylist.id;

                    // Get expanding parameters.
                    int filesResId = intent.getIntExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Missing resource extras default to 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save; a null filename still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ?
                            false :
                            intent.getBooleanExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Expand with resources.
                    if (cancelled) {
                        // Returns without building; the cancelled flag comes from a CANCEL handled
                        // earlier in onStartCommand.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Use the same playlist id as the playlist expanded.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (null != expander) {
                                // Use resources id to retrieve them.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrsResId);
                                String[] types = res.getStringArray(trackTypeResId);
                                // The old playlist's source, category, author and artwork are
                                // kept in the expanded one.
                                expander.sourceUrl = oldPlaylist.sourceUrl;
                                expander.category = oldPlaylist.category;
                                expander.author = oldPlaylist.author;
                                expander.artworkUrl = oldPlaylist.artworkUrl;

                                // Build the expanded playlist.
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread while build() runs, so
                    // this check wins even when a playlist was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != newPlaylist) {
                        // AudioService is told about the new playlist before the broadcast and
                        // before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (null != newPlaylist) {
                            // Broadcast the expanded playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed or
                            // cancelled expansion keeps the old playlist current.
                            currentPlaylist = newPlaylist;
                            // Assuming newPlaylist.id equals oldPlaylist.id
                            broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If necessary, save the result of the expanded playlist to a new file.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                            // stored status ends on the save outcome rather than EXPANDED.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources()
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which may come from an earlier LOAD, EXPAND
                // or setCurrentPlaylist; a null playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME"));
            } else if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Sets the flag cancelled if a request to stop the service arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while an earlier request is still running in onHandleIntent.
            if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    // Setting the state directly is how cancellation reaches the loader;
                    // loadPlaylist checks isCancelled after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to super; onHandleIntent has no work for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist accept the file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Audio476062_PlaylistManager.class);
        intent.setAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.LOAD");
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Tries to load a playlist from the given file; returns null if it is missing, stale or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started and not after a slow read.
                long checkTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: checkTime 10000 and timestamp 4000 give an age of 6000; with
                    // maxAgeMillis 5000 the playlist is STALE, and with 0 it is accepted. A
                    // negative age, meaning a timestamp in the future, also counts as stale when a
                    // limit is set.
                    long playlistAge = checkTime - loader.timestamp;
                    if ((maxAgeMillis > 0)
                            && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only about fresh playlists; for stale ones
                        // getPlaylist is never called.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
                // A cancelled loader leaves the status at LOADING here; onHandleIntent then
                // switches it to CANCELLED_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (   playlist == null
            || filename == null
            || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Create a new loader which will save the playlist to the file.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;

            try {
                loader.save(this, filename);
                // SAVED is set before the broadcast so receivers reading getStatus see the
                // outcome.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the newly saved playlist filename.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save status in preferences to be able to check the status of playlist manager from every activity.
        SharedPreferences playlistManagerPreferences = getSharedPreferences(getPrefix().replaceAll("\\.$", ""), MODE_PRIVATE);
        if (null != playlistManagerPreferences) {
            SharedPreferences.Editor prefsEditor = playlistManagerPreferences.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error carrying the current status and, if known, the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the status set just before the call, so receivers can tell which stage
        // failed, such as CANCELLED_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId) broadcastIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE work on; the field is static, so
     * the value outlives any one service instance.
     */
    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the name that setStatus stored and turns it back into the enum, returning UNKNOWN
     * before any status was saved; it works from any activity because it does not need the service
     * to be running.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = context.getSharedPreferences(getPrefix().replaceAll("\\.$", ""), MODE_PRIVATE);
        if (null != playlistManagerPreferences) {
            if (playlistManagerPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING counts as loading too.
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING counts as saving as well, even when no save follows.
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }
}
