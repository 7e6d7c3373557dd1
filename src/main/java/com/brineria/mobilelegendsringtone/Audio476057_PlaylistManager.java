/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand runs first on the main thread, so
 * a CANCEL intent can flag the loader or builder that the worker is currently using. Every status
 * change is written to SharedPreferences by setStatus, so the static query methods can read it
 * from other components without a service instance. The loaded or expanded playlist is kept in a
 * static field, which later EXPAND and SAVE requests and the static accessors read.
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

public class Audio476057_PlaylistManager extends IntentService {

    public Audio476057_PlaylistManager() {
        super("Audio476057_PlaylistManager");
    }

    /**
     * Static, so it outlives this service instance; it is set when a load or expansion is
     * broadcast, or through setCurrentPlaylist, and EXPAND and SAVE work from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so the status must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Once set by a CANCEL intent it stays true for this instance, so a later LOAD or EXPAND
     * handled by the same instance also reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads
     * successfully is treated as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.action.LOAD", null, context, Audio476057_PlaylistManager.class);
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on every outcome except FRESH, and leaves the reason in status. A cancelled
     * load that has not failed leaves status at LOADING, so onHandleIntent decides the cancelled
     * outcome.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: maxAge 86400000 with a timestamp written 25 hours ago gives age
                    // 90000000, which is larger, so the result is STALE. A negative age, meaning a
                    // timestamp later than now, is also treated as STALE.
                    final long age = now - loader.timestamp;
                    if ((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the preferences file has no STATUS key; the stored value must be
     * an enum constant name, which setStatus always writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The action and broadcast strings start with this prefix, and the preferences file name is
     * the same text without the trailing dot.
     */
    public static String getPrefix() {
        return "com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected before any I/O, and an error
     * broadcast is sent that may carry no filename. On success the status goes SAVING then SAVED,
     * and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        final Intent intent;

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader, which replaces the shared loader field;
            // this is why onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                intent.setAction("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }

            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first, then the value is written with commit, which writes
     * synchronously, so readStatus callers see the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the error status before
     * calling this; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the stored status, so they work from any component even when the
     * service is not running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // It is created here, before the first onHandleIntent, because every broadcast path
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so stopping the service does not mark a save in
        // progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                ((loader.isPending()) || (loader.isRunning())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch finishes by setting a final
     * status and sending exactly one outcome broadcast, apart from the optional save after
     * expansion.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME");
                // Without the extra the max age defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that loaded but
                    // whose loader or builder was cancelled is still reported as
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylist(playlist, filename);
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                        broadcast.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // The static field is read once here, so a change to it during expansion does not
                // affect this request.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final int filesResId = intent.getIntExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME");
                    // A null filename does not count as empty here, so saving can still be
                    // requested; savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(saveFileName)) && intent.getBooleanExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any resources are read, so a request that was cancelled
                    // earlier does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id); // playlist id
                        return;
                    }
                    else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.sourceUrl = basePlaylist.sourceUrl;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expander.artworkUrl = basePlaylist.artworkUrl;

                                // The four resource arrays are passed together to addTracks, and
                                // the builder already holds the base playlist's id, name and
                                // metadata.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder that was cancelled during addTracks or build wins over any
                    // playlist it returned.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id); // playlist id
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist, and the static is then set
                        // to it.
                        AudioService.onPlaylistExpanded(expanded);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast, so receivers that call
                        // getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Saving runs after the expanded broadcast, so the stored status moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, saveFileName);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylist.id); // playlist id
                    }
                }
                else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // playlist id
                }
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was loaded or expanded last; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a load
        // or expansion that is in progress. The intent is still passed to super, which queues it
        // for onHandleIntent.
        if (intent != null && "com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     *  @param filename
     *   filename to use
     */
    private void broadcastPlaylist(final Playlist playlist, final String filename) {
        // A null playlist sends nothing; onHandleIntent only calls this with a playlist that is
        // not null.
        if (playlist == null)
            return;

        final Intent intent = new Intent();
        intent.setAction("com.brineria.mobilelegendsringtone.Audio476057.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static field is set before the broadcast goes out, so receivers already see the new
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
