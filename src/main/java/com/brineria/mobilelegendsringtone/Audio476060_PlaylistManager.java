/*
 * An IntentService that loads, expands, saves and cancels a playlist on its worker thread,
 * handling one queued request at a time in onHandleIntent. The playlist held in the static
 * currentPlaylist is shared between requests: a successful load or expand sets it, and expand and
 * save read it, so a load must succeed before either can work. Each step records a PlaylistStatus
 * in SharedPreferences, so other components can query progress through the static helpers.
 * Outcomes go to listeners as local broadcasts. Cancellation is caught in onStartCommand on the
 * main thread, which can interrupt the request the worker is running.
 */
package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brineria.mobilelegendsringtone.Playlist.PlaylistBuilder;
import com.brineria.mobilelegendsringtone.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476060_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives a single request and a single service instance; it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	private static final String PACKAGE_NAME = "com.brineria.mobilelegendsringtone.Audio476060"; 
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	/**
	 * The four request actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Actions of the local broadcasts sent back to listeners; error broadcasts carry the status
	 * name under EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Audio476060_PlaylistManager() {
		super("Audio476060_PlaylistManager");
	}
	/**
	 * Builds an explicit load request. A max age of 0 turns off the staleness check in
	 * loadPlaylist, whereas a load intent without this extra gets the 24-hour default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio476060_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark it cancelled while the
	 * worker thread may be using it.
	 */
	private volatile PlaylistLoader loader;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL request and never cleared afterwards, so a later load or expand handled
	 * by the same instance is also reported as cancelled.
	 */
	private volatile boolean cancelled; 
	private volatile PlaylistBuilder expander;
	/**
	 * Last status set by setStatus; broadcastError reads it to tell listeners which step failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable or the load
	 * was cancelled, with the status set to match. A cancelled load leaves the status at LOADING,
	 * and onHandleIntent then turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		this.loader = new PlaylistLoader();
		if (this.loader == null)
			return result;
		try {
			// Time is taken before loading, so a slow load does not add to the file's measured
			// age.
			long millisNow = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				long lastSaved = this.loader.timestamp;
				long millisSinceLastSave = millisNow - lastSaved;
				// With maxAgeMillis at 24 hours and a file saved 25 hours ago, the difference
				// exceeds the limit and nothing is read.
				if (maxAgeMillis > 0 && (millisSinceLastSave < 0 || millisSinceLastSave > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only a fresh, uncancelled load reaches here; AudioService is told of the new
				// playlist before the status is broadcast.
				result = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			// Checked apart from the success branch so that a failed load ends as ERROR_LOADING
			// rather than staying at LOADING.
			if (this.loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	/**
	 * Needs a non-null playlist and a non-empty filename. Success broadcasts PLAYLIST_SAVED and
	 * returns early; bad arguments or an IOException fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this saving loader and, while the status is
			// SAVING, does not mark it cancelled.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        this.broadcastManager.sendBroadcast(broadcastIntent);
		        return;
			} catch (IOException e) {
					e.printStackTrace();
			}
		}
		// An error will occur if we get here
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Filename and playlist id are added only when known; listeners must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
     	if (playlistId != null)
     		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * commit writes synchronously, so getStatus already returns the new value once this method
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must exist before the
		// first request is handled.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a pending or running loader is marked
		// cancelled, and any pending or running expander is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
			// createLoadIntent always sends 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
			Playlist playlist;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
			}
			// If we got here without error, but we were cancelled 
			// while loading, then we should broadcast that error
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        this.broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Stored before the broadcast goes out, so a receiver can read the new
			        // playlist through getCurrentPlaylist.
			        currentPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
  			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on the playlist from an earlier load; without one the request fails
			// at once with ERROR_EXPANDING.
			Playlist playlist = Audio476060_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four string-array resource ids must be supplied, because each one is passed to
			// getStringArray below.
			int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables the follow-up save. A null filename passes this check,
			// but savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (this.cancelled) {
				// We were cancelled before we even got started
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist == null) {
				newPlaylist = null;
			} else {
				Resources resources = getResources();
				if (resources == null) {
					newPlaylist = null; 
				} else {
					// The builder starts from the current playlist's id, name and metadata, and
					// tracks from the four arrays are appended before build.
					this.expander = new PlaylistBuilder(playlist.id, playlist.name);
					if (this.expander != null) {
						String[] files = resources.getStringArray(fileResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.author = playlist.author;
						this.expander.sourceUrl = playlist.sourceUrl;
						this.expander.category = playlist.category;
						this.expander.artworkUrl = playlist.artworkUrl;	
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Check if we were cancelled as we were doing the expansion
			if (this.expander != null && this.expander.isCancelled()) {
				// We got cancelled while we were expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// On success the status becomes EXPANDED, AudioService is told, currentPlaylist is
			// replaced and broadcast, then the optional save runs; a failing save is reported as a
			// separate error after the EXPANDED broadcast.
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
		        AudioService.onPlaylistExpanded(newPlaylist);
		        if (newPlaylist != null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        Audio476060_PlaylistManager.currentPlaylist = newPlaylist;
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			        this.broadcastManager.sendBroadcast(broadcastIntent);
		        }
				// Save it if we were told to do so
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; with none loaded, savePlaylist ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio476060_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);			
			savePlaylist(playlist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
			return;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
