package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brineria.mobilelegendsringtone.Playlist.PlaylistBuilder;
import com.brineria.mobilelegendsringtone.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio476081_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and every request, so a playlist loaded or expanded here stays
	 * visible to later requests and to other classes until replaced; it is never cleared here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	private volatile boolean cancelled;
	/**
	 * Kept in memory for broadcasts and also mirrored to shared preferences by setStatus so static
	 * getStatus can read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Creates the service; the name is used for its worker thread.
	 */
	public Audio476081_PlaylistManager() {
		super("Audio476081_PlaylistManager");
	}
	
	
	/**
	 * Action and broadcast names use this prefix, but extras use _EXTRA_PREFIX, so the two must
	 * not be swapped when building or reading intents.
	 */
	private static final String _PREFIX = "com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.";
	
	private static final String _EXTRA_PREFIX = "com.brineria.mobilelegendsringtone.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager";
	
	private static final String BASE_ACTIONNAME = "action.";
	
	public static final String ACTION_LOAD = _PREFIX + BASE_ACTIONNAME + "LOAD";
	public static final String ACTION_EXPAND = _PREFIX + BASE_ACTIONNAME + "EXPAND";
	public static final String ACTION_SAVE = _PREFIX + BASE_ACTIONNAME + "SAVE";
	public static final String ACTION_CANCEL = _PREFIX + BASE_ACTIONNAME + "CANCEL";
	
	private static final String BASE_BROADCASTNAME = "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = _PREFIX + BASE_BROADCASTNAME + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = _PREFIX + BASE_BROADCASTNAME + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = _PREFIX + BASE_BROADCASTNAME + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = _PREFIX + BASE_BROADCASTNAME + "PLAYLIST_SAVED";
	
	
	/**
	 * A broadcast message informing that an error occurred. Can contain extra information
	 * about the action to which the error refers.
	 */
	public static final String BROADCAST_ERROR = _PREFIX + BASE_BROADCASTNAME + "ERROR";
	
	
	private static final String EXTRA_FILENAME = _EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = _EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * The Android resource IDs for the string arrays that needs to be read to
	 * fill in the playlist. These arrays are read separately.
	 *
	 */
	private static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The Android resource ID for the string array that contains, for each track in the
	 * filenames, titles and descriptions arrays, what type of track it is.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * If a non-empty FILENAME extra is specified, save the playlist
	 * to that filename after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	
	private static final String STATUS = "STATUS";

	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts are local to this app, so receivers must register with LocalBroadcastManager
		// rather than the global context.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Don't cancel the loader if in the
		// middle of saving the file.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can redeliver a null intent; there is nothing to do then.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			/**
			 * If the loaded playlist is older than the indicated
			 * number of milliseconds, or if the age is negative,
			 * ignore the loaded file.
			 */
			final long maxAgeMilliSecs = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist sets the status (STALE, NOT_FOUND, ERROR_LOADING or FRESH) that the
			// not-loaded broadcast below reports.
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancelled? Broadcast error.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (loadedPlaylist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			// Else broadcast a "playlist loaded" message and save the loaded
			// playlist to the static field.
			if (loadedPlaylist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before the broadcast so receivers reading
				// getCurrentPlaylist see the new one.
				setCurrentPlaylist(loadedPlaylist);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist loadedPlaylist = getCurrentPlaylist();
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept separately so error broadcasts still carry the id when expansion yields
			// nothing.
			String expandedId = loadedPlaylist.id;
			final int filesResId = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descrResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typeResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename also passes this test, so saving can be requested with no name;
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			/*
				Expand the stored playlist into a new
				expandedPlaylist object, using the provided fields.
			 */
			else if (loadedPlaylist != null) {
				Resources res = this.getResources();
				if (res != null) {
					// The expander is stored in the field so a cancel request can reach it while
					// tracks are being added.
					expander =
					new PlaylistBuilder(loadedPlaylist.id,
							loadedPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descrResId);
						String[] trackTypes = res.getStringArray(typeResId);
						
						// Copies the playlist-level fields so the expanded playlist keeps the
						// loaded one's metadata.
						expander.sourceUrl = loadedPlaylist.sourceUrl;
						expander.category = loadedPlaylist.category;
						expander.author = loadedPlaylist.author;
						expander.artworkUrl = loadedPlaylist.artworkUrl;
						
						expandedPlaylist = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Update the referenced playlists in the players.
				AudioService.onPlaylistExpanded(expandedPlaylist);
					
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
					// Saving runs only after the expanded broadcast and the static update, so the
					// saved file matches the current playlist.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or empty filename is reported by savePlaylist as
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so it can interrupt work
				// already running on the worker thread.
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping triggers onDestroy, which cancels the loader and expander once more
				// unless a save is under way.
				stopSelf();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Loads an existing playlist from a file to a local variable
	 * @param filename The name of the file to load
	 * @param maxAgeMillisecs If the loaded playlist is older than the
	 * specified number of milliseconds then ignore the loaded data. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Current time is read before opening, so age = now - lastModified; a negative age
				// means a file time in the future.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// If the loading has been cancelled, return.
				if (loader.isCancelled() || loader.hasFailed()) return null;
				
				long age = now - loader.timestamp;
				
				/**
				 * maxAgeMillisecs is set to 0 to ignore the file's age.
				 * If maxAgeMillisecs > 0 then check the file's age.
				 */
				if (maxAgeMillisecs > 0 &&
						(age < 0 ||
						age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					// Return the null object.
					return loadedPlaylist;
				}
				
				// Read the playlist and return it.
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Overwrites the loader field, so a later cancel or onDestroy acts on this writer.
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus from another component sees the change at once.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	
	/*
		Static methods...
	 */
	
	static Intent createLoadIntent(Context context,
			String filename) {
		
		Intent loadIntent = new Intent(ACTION_LOAD,  null,
				context, Audio476081_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return loadIntent;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =
				getStatus(context);
		
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =
				getStatus(context);
		
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	
	public static String getActionPrefix() { return Audio476081_PlaylistManager._PREFIX; }
	
	
	static Playlist getCurrentPlaylist() {
		return Audio476081_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio476081_PlaylistManager.currentPlaylist =
				playlist;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name is not a current PlaylistStatus constant, for
			// example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	
}
