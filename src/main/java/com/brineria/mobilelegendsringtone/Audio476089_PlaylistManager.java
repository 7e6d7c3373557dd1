/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as an in-process broadcast. Callers build intents and start the service, and
 * onHandleIntent dispatches on the action. LOAD reads a file through a PlaylistLoader and can
 * reject it as stale. EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and can chain a save, and SAVE writes the current playlist. The last loaded or
 * expanded playlist is held in a static field, and every status change is written to
 * SharedPreferences so the static isLoading, isSaving and isExpanding checks see it from any
 * component. A CANCEL intent is acted on in onStartCommand on the main thread, so it can reach
 * work already in progress.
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

public class Audio476089_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a prefix without the Audio476089 segment, so unlike the action strings they
     * do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFERENCES_FILENAME = "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with any caller in the process;
     * it is replaced only after a successful LOAD or EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Every result goes through this manager, so it reaches only receivers registered in this
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing resets it, so once a CANCEL arrives every later LOAD or
     * EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach into it from the
     * main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an expand finishes, so a later LOAD in the same instance also checks whether this
     * builder was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio476089_PlaylistManager() {
        super("Audio476089_PlaylistManager");
    }

    /**
     * The maximum age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without
     * that extra gets a 24-hour limit instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476089_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or throws. Each of these cases
     * except loader cancel also records a status, so the LOAD handler can send
     * PLAYLIST_NOT_LOADED with that status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        PlaylistStatus errorStatus = null;
        Playlist playlist = null;

        long currentTime, playlistCreated, age;

        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The time is taken before load runs, so the time spent reading the file does not
                // count toward the playlist's age.
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled loader returns null with the status still LOADING; the LOAD handler
                // then sees loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                playlistCreated = loader.timestamp;
                age = currentTime - playlistCreated;
                // Example: with maxAge 86,400,000 (24 hours) and a timestamp 90,000,000 ms before
                // currentTime, age exceeds maxAge and the result is STALE; a timestamp in the
                // future gives a negative age and is STALE too, and a maxAge of 0 or less skips
                // the test.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the LOAD handler stores the playlist in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (errorStatus != null)
            setStatus(errorStatus);
        return playlist;
    }

    /**
     * Converts the stored name back with valueOf, so the stored string must be a PlaylistStatus
     * constant name as setStatus writes it; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;
        String statusName;

        preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_KEY_STATUS)) {
                statusName = preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Shared by every ACTION_ constant above, so a receiver can recognise any of this service's
     * actions and broadcasts by this prefix.
     */
    public static String getActionPrefix() {
        return "com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and sends ERROR instead.
     */
    private void savePlaylist(final Playlist source, final String filename) {

        if ((source == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy leaves this loader running rather than
        // marking it cancelled.
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved, replacing any loader left from an
        // earlier load.
        loader = new Playlist.PlaylistLoader(source);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences in step; commit writes synchronously, so the new status
     * is stored before any following broadcast whose receivers may call readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as EXTRA_STATUS, so setStatus has to be called first; the filename
     * and playlist id extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true while an
     * expand runs.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it has to be set before any
        // intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write is not cut off; any other
        // pending or running loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // An expander still pending or running is cancelled whatever the status.
        if (expander != null) {
            if ((expander.isPending() || expander.isRunning()))
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null)
            return;

        String action;
        Playlist playlist;
        Resources resources;
        String filename, playlistId;
        String[] mediaUrls, titles, descriptions, trackTypes;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Intent broadcastIntent;
        boolean expandAndSave;
        long maxAge;

        action = intent.getAction();
        // EXPAND needs currentPlaylist from an earlier LOAD or from setCurrentPlaylist; without it
        // the request fails with ERROR_EXPANDING and an ERROR broadcast carrying only the status.
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = null;
            playlistId = null;

            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the chained save off; a null filename leaves it as
                // requested, and savePlaylist then reports ERROR_SAVING.
                expandAndSave = (("".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                // Catches a CANCEL that arrived before any building started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The builder takes the id and name, and below the author, artwork,
                        // category and source URL, from currentPlaylist, so the expanded playlist
                        // keeps those properties.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.name);
                        if (expander != null) {
                            // The four arrays go to addTracks in this order: media URLs, titles,
                            // descriptions and track types.
                            mediaUrls = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = currentPlaylist.author;
                            expander.artworkUrl = currentPlaylist.artworkUrl;
                            expander.category = currentPlaylist.category;
                            expander.sourceUrl = currentPlaylist.sourceUrl;
                            playlist = expander.addTracks(mediaUrls, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // onStartCommand can cancel the builder while build runs on this thread; a
                // cancelled builder sends the result to CANCELLED_EXPANDING and the built playlist
                // is not used.
                if ((expander == null) || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is given the expanded playlist, before currentPlaylist is
                        // replaced with it a few lines below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs within this same call, before the next queued intent, and
                        // replaces the EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
                        if (expandAndSave)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a 24-hour limit (86,400,000 ms) applies; createLoadIntent always
            // sets 0, which disables the check.
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);
            // Any of three cancel signals sends the result to CANCELLED_LOADING even if a playlist
            // was read: the service flag, the loader, or an expander left from an earlier EXPAND
            // in this instance.
            if ((!cancelled) && ((loader == null) || !loader.isCancelled()) &&
                ((expander == null) || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets the loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result that was not cancelled is reported with the status
                    // loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING, so
                    // receivers can tell the causes apart.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING at once if no playlist is current or
            // no filename was given.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the expander are each marked, so whichever stage
                // the worker is in sees the cancel.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on to IntentService, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
