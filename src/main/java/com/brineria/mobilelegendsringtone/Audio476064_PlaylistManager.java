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
 * An {@link IntentService} subclass for managing the playlist for this application.
 *
 */

public class Audio476064_PlaylistManager extends IntentService {
	/**
	 * All action, preference and broadcast names derive from this prefix, so changing it renames
	 * every one of them and orphans the stored status.
	 */
	private static final String ACTION_PREFIX = "com.brineria.mobilelegendsringtone.Audio476064.";
	private static final String PREFERENCES_FILENAME = ACTION_PREFIX + "PlaylistManager";	
	private static final String PREFERENCES_STATUS = "STATUS";
		
	/**
	 * Set in onCreate; broadcasts go only to receivers inside this process.
	 */
	private LocalBroadcastManager broadcaster;
	
	// Default maximum age of a loaded playlist: one day
	private static final long DAY_MILLISECONDS = 1000L * 60L * 60L * 24L;
	
	/**
	 * Volatile because onStartCommand on the main thread sets the loader's state and cancels the
	 * expander while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset once set, so every later LOAD or EXPAND handled by this same instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	// The current playlist, shared with the rest of the app
	private static Playlist currentPlaylist;
	
	public Audio476064_PlaylistManager() {
		super("Audio476064_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a half-written file is less likely;
		// loads and expansions are.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		// Let the superclass clean up whatever else it needs to
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	
			// Cancel must act on the main thread here, because onHandleIntent would queue it
			// behind the very work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here rather than in onHandleIntent
				cancelled = true;
				if (playlistLoader!=null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander!=null) playlistExpander.cancel();

				// Stop the service now
				stopSelf();
			}
		}

		// The cancel intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Supported actions for intents for this service
	private static final String PLAYLIST_MANAGER_PREFIX = ACTION_PREFIX + "PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	

	// Supported extras for actions for this service
	public static final String EXTRA_PREFIX = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Supported broadcasts for intents for this service
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Create intents for the supported actions
	static Intent createLoadIntent( Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio476064_PlaylistManager.class);
		intent.putExtra( EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}
		
	/**
	 * Static, so the playlist outlives this service instance and is shared with the rest of the
	 * app.
	 */
	static void setCurrentPlaylist( Playlist playlist ){ 
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	// Check to see if loading is happening, taking expanding into account
	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// Check to see if expanding is happening
	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// Check to see if saving is happening, taking expanding into account
	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Persisted with a synchronous commit so that readStatus in other components sees it before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME,Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME,Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_STATUS)) {
			// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
			// constant breaks reading a status stored before the rename.
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long time = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				// A failed loader sets ERROR_LOADING, a cancelled one leaves the status alone; both
				// return null, and onHandleIntent then reports it as not loaded or as cancelled.
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.hasFailed() || playlistLoader.isCancelled()) return playlist; // stop here
				// Age is measured from the start of the load. For example, a file modified 25
				// hours earlier with the one-day default gives 90,000,000 > 86,400,000 ms, so it
				// is STALE. A negative age, meaning the file is dated in the future, is also
				// treated as stale.
				long ageMilliseconds = time - playlistLoader.timestamp;
				if ( maxAgeMilliseconds>0 && (ageMilliseconds<0 || ageMilliseconds>maxAgeMilliseconds) ) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH );
					// Only a fresh playlist is passed on; a stale one yields null, and
					// onHandleIntent reports it as not loaded.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename ) {
		// A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING.
		if ( playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onDestroy sees SAVING and leaves this save running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify rest of app that the playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Missing input or a failed save ends here
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Notify rest of app of the error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before this call, so callers must call setStatus first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);		
	}

	/**
	 * Handle the action of the intent on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so even a bad request is briefly seen as LOADING.
				setStatus(PlaylistStatus.LOADING);
				// Handle load request
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECONDS);

				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					// Begin actually load 
					Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );
					// A cancelled loader counts as cancelled here, matching the early return
					// in loadPlaylist.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist == null) {
						// The playlist wasn't loaded or was stale; the status tells which

						// Notify the rest of app playlist hasn't been loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						if (filename != null) {
							broadcast.putExtra(EXTRA_FILENAME, filename);
						}
						broadcaster.sendBroadcast(broadcast);		
					} else {
						// Notify rest of app that the playlist has been loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers can read it via
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);					
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status to EXPANDING
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} else {
					playlistId = currentPlaylist.id;

					// Handle expand request
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								// A resource id of 0, the default when an extra is missing, makes
								// getStringArray throw Resources.NotFoundException.
								final String[] sourceFiles = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.artworkUrl = currentPlaylist.artworkUrl;
								playlistExpander.sourceUrl = currentPlaylist.sourceUrl;
								playlist = playlistExpander.addTracks(sourceFiles, titles, descriptions, trackTypes).build();
							}
						}
					} 
					// Checked after building, so a cancel that arrives during addTracks or build
					// discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service receives the expanded playlist; currentPlaylist is
						// replaced only after this call.
						AudioService.onPlaylistExpanded(playlist);
						// Notify rest of app that the playlist has been expanded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);					
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers may see the new
							// playlist before it is saved.
							savePlaylist(playlist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do for cancel here, as it is handled in onStartCommand
			}
		}
	}

}
