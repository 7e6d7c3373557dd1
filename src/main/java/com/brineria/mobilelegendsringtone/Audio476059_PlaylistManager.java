/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by intents whose
 * actions share one prefix. onHandleIntent dispatches LOAD, EXPAND and SAVE, and each path records
 * a PlaylistStatus through setStatus, which also writes it to SharedPreferences so the static
 * readStatus helpers can report progress from any ContextWrapper. Outcomes go out as local
 * broadcasts, and a loaded or expanded Playlist is kept in a static field that later EXPAND and
 * SAVE requests read. CANCEL is caught in onStartCommand on the main thread, where it sets flags
 * that the worker checks after loading or building.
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

public class Audio476059_PlaylistManager extends IntentService {

	private static final String PLAYLIST_MANAGER_PREFIX = "com.brineria.mobilelegendsringtone.Audio476059.PlaylistManager.";
	private static final String PREFS_NAME = "com.brineria.mobilelegendsringtone.Audio476059.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

	// Extras use a prefix without the "Audio476059" part
	private static final String EXTRA_PREFIX = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours, used only when a LOAD intent carries no MAX_AGE_MILLISECS extra.
	 */
	private static final long DEFAULT_PLAYLIST_CACHE_MAX_AGE_MILLISECS = 86400000L;

	// Used to load or expand a Playlist (in the background, via the IntentService)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;	// Used to broadcast playlist load success/failure
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE act on whatever Playlist it
	 * holds, and getCurrentPlaylist exposes it to callers.
	 */
	private static Playlist currentPlaylist;	// The current Playlist (could have been loaded or expanded).

	public Audio476059_PlaylistManager() {
		super( "Audio476059_PlaylistManager" );
	}

	/**
	 * Creates an Intent to load a Playlist in the file named, with no maximum age.
	 * @param c A valid context for creating the intent for
	 * @param filename The filename of the playlist to load
	 * @return An Intent to load a playlist
	 */
	static Intent createLoadIntent( Context c, String filename ) {
		// A max age of 0 makes loadPlaylist skip the staleness check, so any readable file is
		// accepted.
		Intent i = new Intent( Audio476059_PlaylistManager.LOAD, null, c, Audio476059_PlaylistManager.class );
		i.putExtra( FILENAME, filename );
		i.putExtra( MAX_AGE_MILLISECS, 0L );
		return i;
	}

	/**
	 * The status is kept both in the volatile field, which broadcasts read, and in preferences;
	 * commit writes synchronously, so a readStatus right after sees the new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( sp != null ) {
			SharedPreferences.Editor editor = sp.edit();
			if ( editor != null ) {
				editor.putString( STATUS_KEY, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored names come from setStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper cw ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( sp != null && sp.contains( STATUS_KEY )) {
			String statusName = sp.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( statusName );
		}
		return status;
	}

	/**
	 * Receivers can build broadcast actions from this, e.g. prefix + "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding( ContextWrapper cw ) {
		return readStatus( cw ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus( cw );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus( cw );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Reads the playlist file and deserializes it, unless the file is older than maxAge (when maxAge > 0).
	private Playlist loadPlaylist( String filename, long maxAge ) {
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();
		if ( this.loader != null ) {
			try {
				// The time is taken before the read. For example, a file stamped 25 hours earlier
				// gives an age of 90000000, which is above the 24-hour default of 86400000, so the
				// load is STALE.
				long now = System.currentTimeMillis();
				this.loader.load( this, filename );
				// A failed read sets ERROR_LOADING; a cancelled one returns null without setting a
				// status, leaving whatever status the caller set.
				if ( this.loader.hasFailed() ) this.setStatus( PlaylistStatus.ERROR_LOADING );
				if ( this.loader.isCancelled() || this.loader.hasFailed() ) return null;
				long age = now - this.loader.timestamp;
				// A negative age, meaning the timestamp is later than now, is also treated as
				// stale.
				if ( maxAge > 0L && ( age < 0L || age > maxAge )) {
					this.setStatus( PlaylistStatus.STALE );
					return null;
				}
				p = this.loader.getPlaylist( this );
				this.setStatus( PlaylistStatus.FRESH );
				// AudioService is told of the new playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded( p );
			}
			catch ( FileNotFoundException fnf ) {
				// NOT_FOUND is kept apart from ERROR_LOADING so the PLAYLIST_NOT_LOADED receiver
				// can tell a missing file from a read failure.
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ex ) {
				ex.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return p;
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		boolean success = false;
		// A null playlist, a null filename or an empty filename skips the write and ends in
		// ERROR_SAVING with an error broadcast. An IOException from save ends the same way.
		if ( playlist != null && filename != null && !"".equals( filename )) {
			this.setStatus( PlaylistStatus.SAVING );
			this.loader = new Playlist.PlaylistLoader( playlist );
			if ( this.loader != null ) {
				try {
					this.loader.save( this, filename );
					this.setStatus( PlaylistStatus.SAVED );
					success = true;
					Intent intent = new Intent();
					intent.setAction( PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( Audio476059_PlaylistManager.FILENAME, filename );
					broadcastManager.sendBroadcast( intent );
				}
				catch ( IOException ioe ) {
					ioe.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		if ( !success ) {
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Carries the current status name, so receivers learn which operation failed and how; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( STATUS, this.status.name() );
		if ( filename != null ) {
			intent.putExtra( FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any queued intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish; any other loader work is cancelled.
		if ( this.status != PlaylistStatus.SAVING ) {
			if ( this.loader != null && ( this.loader.isPending() || this.loader.isRunning() )) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, including during a save.
		if ( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() )) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent i, int flags, int startId ) {
		if ( i != null ) {
			String action = i.getAction();
			if ( CANCEL.equals( action )) {
				this.cancelled = true;
				if ( this.loader != null ) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.expander != null ) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand( i, flags, startId );
	}

	// Handles the LOAD, EXPAND and SAVE requests on the worker thread.
	@Override
	protected void onHandleIntent( Intent i ) {

		if ( i != null ) {
			Intent intent;

			String action = i.getAction();

			if ( LOAD.equals( action )) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole read.
				this.setStatus( PlaylistStatus.LOADING );
				String filename = i.getStringExtra( FILENAME );
				long maxAge = i.getLongExtra( MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_CACHE_MAX_AGE_MILLISECS );

				if ( filename != null && !"".equals( filename )) {
					Playlist playlist = this.loadPlaylist( filename, maxAge );
					// Cancellation wins over a successful load, so a cancel that arrived mid-read
					// gives CANCELLED_LOADING. A cancelled builder left from an earlier EXPAND
					// also counts.
					if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() )) {
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null );
					}
					else if ( playlist != null ) {
						intent = new Intent();
						intent.setAction( PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED" );
						intent.addCategory( Intent.CATEGORY_DEFAULT );

						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// gets this playlist.
						Audio476059_PlaylistManager.currentPlaylist = playlist;
						intent.putExtra( FILENAME, filename );
						intent.putExtra( PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( intent );
					}
					else {
						// Send the status so the receiver can tell why the Playlist didn't load.
						intent = new Intent();
						intent.setAction( PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is whatever loadPlaylist left, e.g. STALE or NOT_FOUND.
						intent.putExtra( STATUS, this.status.name() );
						intent.putExtra( FILENAME, filename );
						broadcastManager.sendBroadcast( intent );
					}
				}
				else {
					// Reached when the FILENAME extra is null or empty.
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				}
			}
			else if ( EXPAND.equals( action )) {
				this.setStatus( PlaylistStatus.EXPANDING );
				// EXPAND needs a playlist from a prior LOAD or setCurrentPlaylist. Without one it
				// ends in ERROR_EXPANDING and broadcasts no id.
				Playlist playlist = Audio476059_PlaylistManager.currentPlaylist;
				String playlistId, filename;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean save;

				if ( playlist != null ) {
					playlistId = playlist.id;

					// Missing resource-id extras default to 0.
					filesResId = i.getIntExtra( FILES_RES_ID, 0 );
					titlesResId = i.getIntExtra( TITLES_RES_ID, 0 );
					descriptionsResId = i.getIntExtra( DESCRIPTIONS_RES_ID, 0 );
					trackTypesResId = i.getIntExtra( TRACK_TYPES_RES_ID, 0 );
					filename = i.getStringExtra( FILENAME );
					// Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
					// empty. A null filename passes this test, but savePlaylist then rejects it
					// and reports ERROR_SAVING.
					save = !"".equals( filename ) && i.getBooleanExtra( SAVE_AFTER_EXPANDING, false );

					Playlist expanded = null;
					// A cancel that arrived before building starts skips the resource reads
					// entirely.
					if ( cancelled ) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, playlist.id );
						return;
					}
					else if ( playlist != null ) {
						Resources resources = this.getResources();
						if ( resources != null ) {
							// The builder gets only the id and name here; the other metadata
							// fields are copied over just below.
							expander = new Playlist.PlaylistBuilder( playlist.id, playlist.name );
							if ( expander != null ) {
								String[] fileNames = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								// The builder starts with no tracks, and the resource arrays are
								// added through addTracks.
								expander.sourceUrl = playlist.sourceUrl;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artworkUrl = playlist.artworkUrl;
								expanded = expander.addTracks( fileNames, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// It is possible to *nearly* cancel the Playlist (i.e. cancel() request comes while PlaylistBuilder.build()
					// in progress), so check the PB for canceled status to be thorough.
					if ( expander != null && expander.isCancelled() ) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, playlistId );
					}
					else if ( expanded != null ) {
						// On this path the status moves through EXPANDED, then SAVING, then SAVED
						// or ERROR_SAVING when a save is requested.
						this.setStatus( PlaylistStatus.EXPANDED );
						if ( expanded != null ) {
							AudioService.onPlaylistExpanded( expanded );
							intent = new Intent();
							intent.setAction( PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED" );
							intent.addCategory( Intent.CATEGORY_DEFAULT );

							// Replacing the current playlist means a later SAVE intent writes the
							// expanded version.
							Audio476059_PlaylistManager.currentPlaylist = expanded;
							intent.putExtra( PLAYLIST_ID, expanded.id );
							broadcastManager.sendBroadcast( intent );
						}
						if ( save ) this.savePlaylist( expanded, filename );
					}
					else {
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, playlistId );
					}
				}
				else {
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
			}
			else if ( SAVE.equals( action )) {
				// savePlaylist sets SAVING again and ends in ERROR_SAVING when no current playlist
				// exists.
				this.setStatus( PlaylistStatus.SAVING );

				Playlist playlist = Audio476059_PlaylistManager.currentPlaylist;
				String filename = i.getStringExtra( FILENAME );

				this.savePlaylist( playlist, filename );
			}
			else if ( CANCEL.equals( action )) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
}
