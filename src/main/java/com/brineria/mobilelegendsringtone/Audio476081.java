/*
 * Drives a playlist screen that lists tracks in a RecyclerView, controls playback through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * or manage its cached download. onCreate either builds the playlist directly from resource arrays
 * or asks Audio476081_PlaylistManager to load or expand it, and the result comes back as
 * PlaylistManagerReceiver broadcasts that replace the playlist field and rebind the adapter.
 * onStart binds the audio service and registers the local receivers, and onStop undoes both, so
 * the two must stay paired. Service state reaches the player bar through AudioServiceReceiver and
 * the one-second progressUpdater loop, both gated by isServiceTrackActive. Track details are
 * fetched by background tasks that show progress dialog 3 while running and info dialog 2 with the
 * result.
 */
package com.brineria.mobilelegendsringtone;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as click listener for the player bar and as both track and context-menu
 * listener for PlaylistAdapter; refreshAdapter passes this activity in all three roles when it
 * creates the adapter.
 */
public class Audio476081
        extends AndromoActivity
        implements
		View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.AdapterContextListener
{
	/**
	 * Reconciles every playlist item's cache entry with the files on disk and with the audio
	 * service's current track on a worker thread, then refreshes the list once if anything
	 * changed. The activity field must be set before execute, because doInBackground reads it
	 * without a null check.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		/**
		 * Owning activity; its playlist, services and list view are read and changed from the
		 * worker thread.
		 */
		Audio476081 activity;

		/**
		 * Runs on the main thread after doInBackground. A cancelled task leaves the list
		 * untouched, and only a TRUE result triggers notifyDataSetChanged.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			if(!isCancelled())
			{
				Boolean refresh = (Boolean)result;
				if(refresh == true)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Returns TRUE when any cache flag or state was changed. Nothing is done, and FALSE is
		 * returned, unless both the playlist and the cache service are present. With the audio
		 * service connected, playing, streaming, paused and stale states are also synced; without
		 * it only the pinned and downloaded checks run.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean refresh = false;

			if((activity.playlist != null) && (activity.cacheService != null))
			{
				// Both settings are read once per run, so every item in the loop is judged by the
				// same values even if they change meanwhile.
				boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					// When the service plays a different playlist, serviceCurrent becomes the
					// empty item, so no entry here matches and every PLAYING or STREAMING entry in
					// this list is later reset to STOPPED.
					boolean inSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceCurrent = null;

					if(inSync == true)
					{
						serviceCurrent = activity.audioService.getCurrentItem();
					}
					else
					{
						serviceCurrent = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();

					for(int i = 0; i < trackCount; i++)
					{
						// Checked per item so cancel(true) from onStop ends the loop early; the
						// partial refresh value is still returned but onPostExecute ignores it
						// once the task is cancelled.
						if(isCancelled() == true)
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if(item == null)
						{
							continue;
						}

						String id = item.uri;
						boolean match = item.isSameAs(serviceCurrent);

						if(activity.cacheService.isDownloaded(id) == true)
						{
							CacheItem cacheItem = activity.cacheService.getItem(id);

							// A pinned entry is unpinned when caching is switched off or its file
							// is gone. For example, with caching on and the cached file deleted,
							// setItemFlag(id, false) runs and refresh becomes true.
							if(cacheItem.pinned == true)
							{
								if((autoCacheEnabled == false) || (activity.isCachedFileAvailable(cacheItem.fileName) == false))
								{
									activity.cacheService.setItemFlag(id, false);
									refresh = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// An unpinned entry in the DOWNLOADED state is pinned when caching
								// is on and its file exists; otherwise it drops back to NONE.
								// Either way the list is redrawn.
								if((autoCacheEnabled == true) && (activity.isCachedFileAvailable(cacheItem.fileName) == true))
								{
									activity.cacheService.setItemFlag(id, true);
								}
								else
								{
									activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
								}

								refresh = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued entries are handed to the cache service again only while
							// auto download is enabled. Live streams and entries that cannot be
							// downloaded are never queued.
							if((autoDownload == true) && (cacheState == CacheItem.CacheState.QUEUED))
							{
								if((item.isDownloadable() == true) && (item.type.isLiveStream() == false))
								{
									activity.cacheService.startDownload(item.uri);
								}
							}
							else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
							{
								// A track marked as playing that is not the service's current track is stale.
								if((inSync == false) || (match == false))
								{
									activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
						}

						// This block runs whether or not the item is downloaded, so a streamed
						// current track still gets a STREAMING or PLAYING entry. A current track
						// that is neither playing nor paused, such as one still preparing, keeps
						// the state it had.
						if((inSync == true) && (match == true))
						{
							if(activity.audioService.isPlaying() == true)
							{
								if(activity.audioService.isStreaming() == true)
								{
									activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
								}

								refresh = true;
							}
							else if(activity.audioService.isPaused() == true)
							{
								activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
								refresh = true;
							}
						}
					}
				}
				else
				{
					// Without a connected audio service there is no current track to compare
					// against, so only the pinned and downloaded checks run and play states are
					// left as they are.
					int trackCount = activity.playlist.size();

					for(int i = 0; i < trackCount; i++)
					{
						if(isCancelled() == true)
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if(item == null)
						{
							continue;
						}

						String id = item.uri;

						if(activity.cacheService.isDownloaded(id) == true)
						{
							CacheItem cacheItem = activity.cacheService.getItem(id);

							if(cacheItem.pinned == true)
							{
								if((autoCacheEnabled == false) || (activity.isCachedFileAvailable(cacheItem.fileName) == false))
								{
									activity.cacheService.setItemFlag(id, false);
									refresh = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if((autoCacheEnabled == true) && (activity.isCachedFileAvailable(cacheItem.fileName) == true))
								{
									activity.cacheService.setItemFlag(id, true);
								}
								else
								{
									activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
								}

								refresh = true;
							}
						}
					}
				}
			}

			// The boxed value is what onPostExecute casts back to Boolean.
			return(new Boolean(refresh));
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen under the
	 * "material" key can be reached.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text put in the track title view. It is kept even when the view is missing, saved
	 * across restarts, and compared against the no_track placeholder by updatePlayerUi and the
	 * broadcast handlers.
	 */
	private String statusText;
	/**
	 * Set from the binder in serviceConnection and cleared only in onDestroy; many handlers check
	 * it for null because the binding completes asynchronously.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Tracks whether cacheConnection is connected; only its own callbacks change it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so no sync outlives the visible screen.
	 */
	private Audio476081.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's text; saved in onSaveInstanceState, reapplied in
	 * onPrepareDialog, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by info dialog 2. They are filled before showDialog(2) and saved in the instance
	 * state, so the dialog can be rebuilt with the same content after a restart.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoStatus;
	String infoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, and its presence in onCreate marks the info as still pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri compared by isDifferentFromLastBad; a live stream with this uri skips the metadata
	 * fetch. Declared volatile, so a write on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides between
	 * building the playlist in place and loading it, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; consumed by
	 * onServiceConnected or refreshAdapter.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded action view shows progress. Null while the menu lacks it, in
	 * which case progressActive remembers that the animation is wanted.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred animation flag; saved across restarts and honoured by onCreateOptionsMenu once the
	 * refresh item exists.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved across restarts.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is meant to be on screen; cleared by its OK button or by cancelling
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. It may be replaced by the service's instance in onServiceConnected
	 * or by the manager's in PlaylistManagerReceiver, and the adapter is pointed at each new
	 * instance.
	 */
	private Playlist playlist;
	private AudioCacheListener setupTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet; onCreate then asks AppInfo for the accent color, which is also
	 * used to name the app in share text.
	 */
	int accentColor = -1;

	/**
	 * Request code 1, 2 or 3 of a ringtone action waiting for a permission, paired with
	 * permissionPosition below; both are -1 when nothing waits and are always reset together.
	 */
	private int permissionRequestCode = -1;
	/**
	 * List row the waiting ringtone action applies to; read back by onRequestPermissionsResult.
	 */
	private int permissionPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls, replaced in updateControlColors; secondaryColor is derived from it
	 * there and used for inactive indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is set before bindService and serviceBound once the connection arrives.
	 * onStart binds only when both are false; onStop unbinds when either is true and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the context menu entries and the share action; onCreateTrackMenu adds entries
	 * by them and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Blink phase of the elapsed time label, flipped on every blinker tick.
	 */
	private boolean toggleVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none. It is played once
	 * the service and the playlist are both ready, then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService. On connect it redraws the player and aligns the two playlists:
	 * an idle service receives this playlist, a matching service playlist replaces the local one,
	 * and a different one keeps playing untouched. Any waiting autoplay request is then served.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			audioService = (AudioService)binder.serviceReference.get();

			serviceBound = true;

			updatePlayerUi();

			// A paused track of this playlist is shown by blinking the elapsed time.
			if((audioService != null) && (isServiceTrackActive() == true) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A null or empty service playlist counts as idle, so this playlist is handed over
				// without starting playback.
				if((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePending(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist) == true)
				{
					// From here the activity, the adapter and the service all refer to the same
					// playlist object, so index changes made on either side are seen by both.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setResumePending(false);

					// Attach the list to the service's playlist instance.

					final PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay is served here even while the service is busy; unlike refreshAdapter,
				// no stopped or paused check is made first.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay == true)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. After connecting it calls switchFile with audio_cache.dat
	 * and then loadIfNeeded with this screen's Audio476081_cache.dat, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.loadIfNeeded("Audio476081_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// setupTask is dropped together with the connection.
			cacheBound = false;
			setupTask = null;
		}
	};

	/**
	 * Each tick flips the elapsed time label between visible and invisible; stopBlinking makes it
	 * visible again so a stop never leaves it hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(toggleVisible == true)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				toggleVisible = !toggleVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once a second while the service plays. It reposts
	 * itself only while isPlaying is true, so a pause or stop ends the loop and updatePlayerUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means the service has no position, in which case the label shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Reposting on the seek bar ties the next tick to the bar's message queue.
					if(audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text. For example, title "Song" with album "A", artist "B" and year "2001"
	 * gives "Song (A, B, 2001)". Remote items also get their URI appended. With no title only the
	 * URI is used. The result is wrapped in the listening_to string, or empty when there is nothing.
	 */
	private String describeTrack(AudioItem item)
	{
		// Starts empty so an item with neither title nor uri, or a null item, produces "" and
		// callers substitute the app name.
		String result = "";

		if(item != null)
		{
			String trackTitle = item.title;

			if((trackTitle != null) && (trackTitle.length() > 0))
			{
				String albumName = item.album;
				String artistName = item.artist;
				String releaseDate = item.year;

				boolean albumAvailable = false;

				if((albumName != null) && (albumName.length() > 0))
				{
					albumAvailable = true;
				}

				boolean artistAvailable = false;

				if((artistName != null) && (artistName.length() > 0))
				{
					artistAvailable = true;
				}

				boolean releaseDateAvailable = false;

				if((releaseDate != null) && (releaseDate.length() > 0))
				{
					releaseDateAvailable = true;
				}

				// The parenthesis is added only when at least one detail exists. For example,
				// title "Song" with only year "2001" gives "Song (2001)", and with only artist "B"
				// gives "Song (B)".
				if((albumAvailable == true) || (artistAvailable == true) || (releaseDateAvailable == true))
				{
					trackTitle += " (";

					if(albumAvailable == true)
					{
						trackTitle += albumName;

						if(artistAvailable == true)
						{
							trackTitle += (", " + artistName);
						}

						if(releaseDateAvailable == true)
						{
							trackTitle += (", " + releaseDate);
						}
					}
					else if(artistAvailable == true)
					{
						trackTitle += artistName;

						if(releaseDateAvailable == true)
						{
							trackTitle += (", " + releaseDate);
						}
					}
					else
					{
						if(releaseDateAvailable == true)
						{
							trackTitle += releaseDate;
						}
					}

					trackTitle += ")";
				}

				result = trackTitle;

				// Remote items get their uri after a space, so "Song (A)" becomes "Song (A)"
				// followed by a space and the uri.
				if(item.isRemote() == true)
				{
					if(result.length() > 0)
					{
						result += " ";
					}

					result += item.uri;
				}
			}
			else // No title, maybe the link?
			{
				String fromUri = item.uri;

				if((fromUri != null) && (fromUri.length() > 0))
				{
					result = item.uri;
				}
			}
		}

		// The finished text is wrapped in the listening_to string; an empty result stays empty.
		result = result.length() > 0 ? getString(R.string.listening_to, result) : "";

		return(result);
	}

	/**
	 * Sets a ringtone type once WRITE_EXTERNAL_STORAGE is held. Codes 1, 2 and 3 map to ringtone,
	 * notification and alarm. The code and row are stored so onRequestPermissionsResult can finish
	 * the action after the system prompt; when the permission is already held the action runs at
	 * once and both fields are cleared.
	 */
	private void handleStoragePermission(int requestCode, int position)
	{
		this.permissionRequestCode = requestCode;
		permissionPosition = position;

		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, the user confirms in a dialog
			// first; declining or cancelling clears the pending action.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio476081.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								permissionPosition = -1;
							}
							break;

							default:
							{
								permissionRequestCode = -1;
								permissionPosition = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionPosition = -1;
					}
				});
			}
			else
			{
				// Without a rationale the system prompt is shown directly; its result arrives in
				// onRequestPermissionsResult with the same request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Any code other than 1, 2 or 3 does nothing here but still clears the pending state
			// below.
			switch(requestCode)
			{
				case 1:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case 2:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 3:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			permissionRequestCode = -1;
			permissionPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
	 * file may be. onCreate passes one day (86400000 ms) normally and 0 when track info is being
	 * shown or fetched; PlaylistManagerReceiver handles the reply broadcasts, and
	 * PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent load = new Intent("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.action.LOAD", null, this, Audio476081_PlaylistManager.class);

		load.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476081_playlist.json");
		load.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(load);
	}

	/**
	 * Fills the info dialog fields for a live stream. Artist, album and year are always cleared,
	 * and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String status;

		// Real stream info is anything other than null or the object returned by
		// ShoutcastInfo.empty(), compared by reference. Then the title gets the current song after
		// a blank line, and the status lists online state, listeners, peak, maximum and bitrate,
		// one per line.
		if((info != null) && (info != ShoutcastInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");

			if(info.getSongTitle().length() > 0)
			{
				infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				infoTitle = item.title;
			}

			status = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			infoTitle = item.title;
			status = "";
		}

		infoStatus = status;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Receives a stream info result. The task fields are cleared at once, and the dialog swap is
	 * posted to the handler so it runs on the UI thread whatever thread calls this.
	 */
	void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info)
	{
		metadataTask = null;
		pendingItem = null;

		if(handler != null)
		{
			// Closes progress dialog 3 and opens info dialog 2 with a fresh scroll position.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle indicator: primary color for SHUFFLE and secondary for SEQUENTIAL. SHUFFLE
	 * keeps the drawable the button already has.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(button != null)
		{
			int color;

			// The default branch sets its own icon and tint and returns early, skipping the common
			// tint after the switch.
			switch(mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
				}
				break;

				case SHUFFLE:
				{
					color = primaryColor;
				}
				break;

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and the service's playlist, saves it under
	 * PLAYLIST_MODE, redraws the indicator and shows the toast if one is given; menu items pass
	 * null for no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;

		if(audioService != null)
		{
			currentPlaylist = audioService.getPlaylist();
		}

		if(currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;

			// The service's playlist is shuffled on its own only when there is no local playlist
			// or it holds different items; when it has the same items the local shuffle is not
			// repeated on it.
			if((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (currentPlaylist.hasSameItems(playlist) == false)))
			{
				currentPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes before returning, so getShuffleMode reads the new mode on the next
				// call.
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat indicator: OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one
	 * icon and ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if(view != null)
		{
			int colorFilterToApply;

			switch(mode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilterToApply = secondaryColor;
				}
				break;

				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilterToApply = primaryColor;
				}
				break;

				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This colorPrimary filter is overwritten by the common tint applied after the
					// switch.
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilterToApply = primaryColor;
				}
				break;

				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				return;
			}

			view.setColorFilter(colorFilterToApply, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, saves it under REPEAT_MODE,
	 * redraws the indicator and shows the toast if one is given; menu items pass null for no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shows a yes or no question.
	 */
	private void showConfirmDialog(String question, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel report to the same click listener, which tells them apart by
		// BUTTON_POSITIVE and BUTTON_NEGATIVE; back presses and outside taps go to cancelListener.
		new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * When both buttons exist exactly one is visible. Pause appears only when the service reports
	 * playing and holds this screen's playlist, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean isServicePlaying)
	{
		boolean displayAsPlaying = false;

		if(isServicePlaying == true)
		{
			if(isServiceTrackActive() == true)
			{
				displayAsPlaying = true;
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(displayAsPlaying == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(displayAsPlaying == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the resolved cache file
	 * exists; each call checks the file system.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return((cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachedPath(fileName)).exists());
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. A null uri gives false, and a
	 * null lastBadHtml makes every non-null uri count as different.
	 */
	private boolean isDifferentFromLastBad(String fromUri)
	{
		boolean result = false;

		if(fromUri != null)
		{
			if(fromUri.equals(lastBadHtml) == false)
			{
				result = true;
			}
		}

		return(result);
	}

	/**
	 * Asks the user to allow writing system settings, remembering the pending ringtone action. OK
	 * opens the platform's manage write settings screen for this package with request code 50, and
	 * onActivityResult continues from there; declining or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		this.permissionRequestCode = requestCode;
		permissionPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brineria.mobilelegendsringtone"));
						startActivityForResult(intent, 50);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode = -1;
						permissionPosition = -1;
					}
					break;

					default:
					{
						permissionRequestCode = -1;
						permissionPosition = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionPosition = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place in the list. A service
	 * playlist that isSamePlaylist rejects belongs to another screen and is left playing; the
	 * method returns without touching the service.
	 */
	private void reconnectService(Playlist localPlaylist)
	{
		if((audioService != null) && (localPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.checkConsistency();

				// A matching playlist needs no index repair; otherwise the current track must be
				// found again in the new list.
				if(servicePlaylist.matches(playlist) == false)
				{
					if(servicePlaylist.isSamePlaylist(localPlaylist) == false)
					{
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only when it points at the item the service
					// is playing; otherwise the item is looked up first as an item, then by uri.
					// For example, a track at index 3 before expansion and 5 after is found by
					// uri, and 5 becomes current.
					if((trackIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false))
					{
						AudioItem current = audioService.getCurrentItem();

						if(current != null)
						{
							trackIndex = localPlaylist.indexOf(current);

							if(trackIndex == -1)
							{
								trackIndex = localPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if(localPlaylist.isValidIndex(trackIndex) == true)
					{
						localPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes over the service's playback state.
				localPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist, so the new one is installed either
			// way.
			audioService.setPlaylist(localPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the previous one; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Picks the control colors and tints the player bar.
	 */
	private void updateControlColors(int color)
	{
		// -1 asks for the toolbar theme's foreground color; if the theme attribute is missing,
		// primaryColor keeps its previous value.
		if(color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);

			if(toolbarTheme != 0)
			{
				color = ThemeUtils.getForegroundColor(ThemeUtils.themeFor(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// secondaryColor is the theme's inactive variant of primaryColor, or equal to it without a
		// toolbar theme, and is used only for the shuffle and repeat indicators.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);

		if(theme != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, theme), primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);

		if(play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);

		if(pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if(trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);

		if(timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);

		if(prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);

		if(next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if(shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if(repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);

		if(timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks the request and hands it to SetRingtoneService with the item, the playlist folder and
	 * the type. Each failed check shows a long toast instead: no mounted external storage, no
	 * playlist, a bad row or null item, a live stream, or a ringtone request on a device without
	 * telephony.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(state) == true)
		{
			if(playlist != null)
			{
				AudioItem item = null;

				if(playlist.isValidIndex(position) == true)
				{
					item = playlist.getItem(position);
				}

				if(item != null)
				{
					if(item.type.isLiveStream() == false)
					{
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone type is refused.
						if((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
					else
					{
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String notAllowedMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);

						Toast.makeText(this, notAllowedMessage, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String noDeviceStorageAvailable = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);

			Toast.makeText(this, noDeviceStorageAvailable, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeString)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Starts playback at a list position: marks it current, installs this playlist in the service
	 * and sends the play action with the index. Nothing is sent when the adapter has no item there
	 * or the service is not connected, though the current index has already moved.
	 */
	private void playTrackAt(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// recyclerView is used without a null check, so this must not run before onCreate has
		// found the list.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if(adapter != null)
		{
			item = adapter.getItem(position);
		}

		if((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumePending(false);

			// Start the audio service anyway to make sure the
			// audio service keeps running in the background.

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", position);

			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// If the binding was lost, the same play intent is used to bind again and
			// onServiceConnected redraws the player; otherwise the player is redrawn now.
			if(serviceBound == false)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTime(String timeString)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private static String getEventKey()
	{
		// Gives "audio_event", built from the lowercased type name.
		return("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps a RingtoneManager type to its display name.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String result = null;

		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
			}
			break;

			case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
			}
			break;

			default:
			{
				// Any other value throws IllegalArgumentException, so callers must pass one of the
				// three types.
				throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
			}
		}

		return(result);
	}

	private void setTrackTitle(String text)
	{
		// Stored before the view lookup so the text is still saved and compared when the view is
		// missing.
		statusText = text;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from resource arrays through the playlist manager and starts the
	 * refresh animation; the PLAYLIST_EXPANDED broadcast delivers the result and stops it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476081_PlaylistManager.class);

		// A playlist without tracks, carrying this path, the saved modes and the class name as id,
		// is registered as the manager's current playlist before the expand request goes out.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Audio476081/playlist_906517_495624_476081";

		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio476081_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476081_track_files);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476081_track_titles);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476081_track_descriptions);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476081_track_types);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476081_playlist.json");
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on first use, restores the
	 * saved scroll position and serves any autoplay request.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}

		PlaylistAdapter adapter = null;

		// The adapter is created once; later calls only point it at the new playlist.
		if(recyclerView.getAdapter() == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476081);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if(prefs != null)
		{
			// listIndex is written by savePlaybackState; 0, the default, scrolls to the top.
			int i = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(i);
			}
		}

		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so playback already running is left alone.
				if(audioService.isStopped() || (audioService.isPaused() && (isSameAsCurrent == false)))
				{
					playTrackAt(autoPlayTrack);
				}

				// The index request is consumed even when nothing was started, so
				// onServiceConnected will not play it later.
				autoPlayTrack = -1;
			}
			else if(pendingAutoPlay == true)
			{
				boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && (isSameAsCurrent == false)))
				{
					playTrackAt(0);
				}
			}

			// Both requests are consumed once playlist and service exist; with either missing they
			// wait for onServiceConnected.
			pendingAutoPlay = false;
		}
	}

	/**
	 * One preferences file holds the shuffle and repeat modes, separate from the activity's own
	 * getPreferences file that holds scroll and track state.
	 */
	private SharedPreferences getAudioPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.brineria.mobilelegendsringtone.AudioActivity", MODE_PRIVATE);

		return(prefs);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode result = null;

		if(prefs != null)
		{
			String defValue = Playlist.RepeatMode.OFF.name(); // Default.
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant and never returns null, so the fallbacks below apply only when the
			// preferences object is null.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defValue));
		}

		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return(result);
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode result = null;

		if(prefs != null)
		{
			String defValue = Playlist.ShuffleMode.SEQUENTIAL.name(); // Default.
			// valueOf throws IllegalArgumentException for an unknown stored name and never returns
			// null, so the fallbacks below apply only when the preferences object is null.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defValue));
		}

		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL; // Default.
			}
		}

		return(result);
	}

	/**
	 * Stores the first fully visible row, the playlist's play state and its current index. Nothing
	 * is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", index);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate for the player bar and the broadcast handlers: false while unbound, without a playlist,
	 * or while the service plays another playlist.
	 */
	private boolean isServiceTrackActive()
	{
		boolean result = false;

		// The service must be connected and play the same playlist as this activity.

		if((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true))
		{
			result = true;
		}

		return(result);
	}

	/**
	 * Check for the WRITE_SETTINGS permission.
	 *
	 * @return True if settings may be written, false otherwise.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Below API level M the permission comes with installation, so true is kept.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(Settings.System.canWrite(this) == false)
			{
				canWrite = false;
			}
		}

		return(canWrite);
	}

	/* Do we have a telephone connection? */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		boolean result = (tm == null);

		if(result == false)
		{
			// Any phone type other than PHONE_TYPE_NONE counts as telephony.
			if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				result = true;
			}
		}

		return(result);
	}

	private void startRefreshAnimation()
	{
		// If the refresh action button item is not there,
		// preserve the progress state for later.

		boolean preserve = true;

		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			preserve = false;
		}

		// With progressActive true, onCreateOptionsMenu calls back here once the refresh item
		// exists.
		progressActive = preserve;
	}

	/**
	 * Zeroes the seek bar and the elapsed time, looking the bar up again if onStop cleared it.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Also clears the deferred flag so a later menu creation does not restart the animation.
		progressActive = false;
	}

	/**
	 * Redraws the player from the service. The seek bar is looked up fresh on every call; without
	 * it nothing is redrawn.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			if((audioService != null) && (isServiceTrackActive() == true))
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack() == true)
				{
					// The duration sets both the seek range and the total label; a duration of -1
					// shows 0:00.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view is not cached, the title is unset,
					// or it shows no_track, so error text from a broadcast stays.
					if((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)) == true))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String currentTime = "0:00";

					if(position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTime(currentTime);

					String totalTime = "0:00";
					int duration = audioService.getDuration();

					if(duration != -1)
					{
						totalTime = TimeFormat.format(duration);
					}

					setTotalTime(totalTime);

					if(audioService.isPlaying() == true)
					{
						// Starts the one-second loop in progressUpdater.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int position, boolean fromUser)
					{
						// Only user drags seek; progress set by code arrives with fromUser false
						// and is ignored. The label follows the drag even when no seek is sent
						// because another playlist is playing.
						if((fromUser == true) && (audioService != null))
						{
							if(isServiceTrackActive() == true)
							{
								audioService.seekTo(position);
							}

							setCurrentTime(TimeFormat.format(position));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Without an active service track every row is redrawn so none keeps a playing
				// look.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current playlist object to the manager and asks it to write the JSON file;
	 * PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.action.SAVE", null, this, Audio476081_PlaylistManager.class);
		save.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476081_playlist.json");

		// The manager reads the playlist from this static slot, so it must be set before the
		// service starts.
		Audio476081_PlaylistManager.setCurrentPlaylist(playlist);

		startService(save);
	}

	private void startBlinking()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		if((blinker != null) && (currentTimeView != null))
		{
			// Requires the time view to exist; it is made visible again so a stop never leaves it
			// hidden mid-blink.
			blinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons()
	{
		// Both indicators follow the saved modes, not the playlist fields.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row index, which
	 * onContextItemSelected decodes. Nothing is added for an invalid row.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if((playlist != null) && (playlist.isValidIndex(index) == true))
		{
			AudioItem selectedItem = playlist.getItem(index);

			if(selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				// The info entry needs a non-null item; the other entries depend only on their
				// switches.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if((ringtoneEnabled == true) && (hasTelephony() == true))
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled == true)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled == true)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled == true)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio476081_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared ParentChecker using the "material" key.
		return(sParentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	/**
	 * Request 50 returns from the write settings screen. If writing is now allowed and an action
	 * is waiting, the flow continues with the storage permission; otherwise the waiting action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings() == true)
			{
				if((permissionRequestCode != -1) && (permissionPosition != -1))
				{
					handleStoragePermission(permissionRequestCode, permissionPosition);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player bar. Play reinstalls this playlist in the service and starts its current
	 * index with player type 0; pause and stop send the service actions.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent player = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					player.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					player.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);

					startService(player);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				boolean handled = false;

				// Prev and next go through the service only when it holds this playlist; otherwise
				// they just move the local current index and redraw the list, or show a toast when
				// there is no playlist.
				if(isServiceTrackActive() == true)
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

					handled = true;
				}

				if((handled == false) && (playlist != null))
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if(handled == false)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				boolean handled = false;

				if(isServiceTrackActive() == true)
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

					handled = true;
				}

				if((handled == false) && (playlist != null))
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if(handled == false)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				final Playlist.ShuffleMode currentMode = getShuffleMode();

				// Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between
				// the two modes.
				if(currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode currentMode = getRepeatMode();

				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
				// toast.
				switch(currentMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;

					default:
					{
					}
					break;
				}
			}
		}
	}

	/**
	 * Dispatches context actions by group id, with the row index as item id. Ringtone,
	 * notification and alarm need the write settings permission and then the storage permission.
	 * Groups 11 to 19 download, cancel, play, pause, stop, seek or delete for that row. Unknown
	 * groups and items with id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		int index = item.getItemId();

		// An item id of -1 carries no row, so the superclass handles it.
		if(index != -1)
		{
			int group = item.getGroupId();

			switch(group)
			{
				case 1:
				{
					if(ringtoneEnabled == true)
					{
						// Without settings permission the user is first sent to the settings
						// screen; onActivityResult then resumes with handleStoragePermission.
						if(canWriteSettings() == true)
						{
							handleStoragePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
				}
				break;

				case 2:
				{
					if(notificationEnabled == true)
					{
						if(canWriteSettings() == true)
						{
							handleStoragePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
				}
				break;

				case 3:
				{
					if(alarmEnabled == true)
					{
						if(canWriteSettings() == true)
						{
							handleStoragePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
				}
				break;

				case 4:
				{
					if(shareEnabled == true)
					{
						Intent intent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if(audioItem != null)
							{
								// Sharing uses the row's own details rather than the service's now
								// playing text.
								String shareMessage = describeTrack(audioItem);

								// describeTrack gives "" for an item with neither title nor uri.
								if(shareMessage.length() == 0)
								{
									shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");

								intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null)
						{
							startActivity(intent);
						}
					}
				}
				break;

				case 6:
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if(selectedItem != null)
						{
							selectedItem.type.isLiveStream();
							// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
							// for pendingItem.
							pendingItem = selectedItem;

							showDialog(3);
						}
					}
				}
				break;

				case 11: // Download and play.
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						// Live streams and items that cannot be downloaded are skipped silently.
						if((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false))
						{
							// Each PendingIntent gets its own request code from IdGenerator so it
							// is not merged with an earlier one whose intent is equal.
							int requestCode = IdGenerator.next();

							Playlist localPlaylist = playlist;
							String trackTitle = audioItem.title;

							// The play intent carries the row index, the playlist id, the
							// manager's action prefix, the title and a PendingIntent that reloads
							// this playlist; the cache service receives it as the autoplay target
							// of the download.
							Intent messageIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.PLAY", null, this, AudioService.class);

							messageIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", index);
							messageIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);

							if(localPlaylist != null)
							{
								messageIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_ID", localPlaylist.id);
							}

							messageIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio476081_PlaylistManager.getActionPrefix());

							if((trackTitle != null) && (trackTitle.isEmpty() == false))
							{
								messageIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Audio476081_PlaylistManager.createLoadIntent(this, "Audio476081_playlist.json");
							messageIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent intent = PendingIntent.getService(this, requestCode, messageIntent, 0);

							if(intent != null)
							{
								// The bound cache service is called directly; otherwise the same
								// request goes as a DOWNLOAD intent to the service.
								if(cacheService != null)
								{
									String fromUrl = audioItem.uri;
									boolean waitTillCompleted = false;
									boolean autoplay = true;

									cacheService.download(fromUrl, waitTillCompleted, autoplay, intent);
								}
								else // Not bound.
								{
									Intent downloadIntent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT", intent);

									startService(downloadIntent);
								}

								getEventKey();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 12: // Download.
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false))
						{
							if(cacheService != null)
							{
								String fromUrl = audioItem.uri;
								// Queues a plain download with no autoplay.
								cacheService.startDownload(fromUrl);
							}
							else
							{
								Intent intent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
				}
				break;

				case 13: // Cancel download.
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
						{
							String fromUrl = audioItem.uri;

							cacheService.cancelDownload(fromUrl);
						}
					}
				}
				break;

				case 14:
				case 15:
				{
					// Groups 14 and 15 both start the row through playTrackAt.
					playTrackAt(index);

					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;

				case 16: // Pause that track.
				{
					if((audioService != null) && (playlist != null))
					{
						// Pause, stop and seek act only on the row that is current in the playlist
						// the service is playing; other rows are left alone.
						boolean playlistInSync = playlist.isSamePlaylist(audioService.getPlaylist());

						if((playlistInSync == true) && (playlist.isCurrentIndex(index) == true))
						{
							audioService.startIndex = 0;
							audioService.setResumePending(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 17: // Stop that track.
				{
					if((audioService != null) && (playlist != null))
					{
						boolean playlistInSync = playlist.isSamePlaylist(audioService.getPlaylist());

						if((playlistInSync == true) && (playlist.isCurrentIndex(index) == true))
						{
							audioService.startIndex = 0;
							audioService.setResumePending(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 18: // Seek to start.
				{
					if((audioService != null) && (playlist != null))
					{
						boolean seekCompleted = false;

						boolean playlistInSync = playlist.isSamePlaylist(audioService.getPlaylist());

						if((playlistInSync == true) && (playlist.isCurrentIndex(index) == true))
						{
							audioService.startIndex = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);

							// The saved cache progress is zeroed too, so the row shows the track
							// from the start.
							if(cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}

							seekCompleted = true;
						}
						else if(cacheService != null)
						{
							// For a row that is not playing only the saved cache progress is
							// reset, which needs the bound cache service.
							cacheService.setItemProgress(playlist.getUri(index), 0);
							seekCompleted = true;
						}

						if(seekCompleted == true)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case 19: // Delete download.
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
						{
							if(cacheService != null)
							{
								String fromUrl = audioItem.uri;
								cacheService.delete(fromUrl);
							}
							else
							{
								Intent intent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
						}
					}
				}
				break;

				default:
				{
					result = super.onContextItemSelected(item);
				}
				break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return(result);
	}

	/**
	 * Wires the views and listeners, restores the dialog and progress state, and obtains the
	 * playlist. When the manager is idle, an expandable track set is loaded from its saved JSON
	 * and any other is built here from resource arrays; while the manager is busy, its broadcast
	 * delivers the playlist later.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// The broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio476081_activity_title);

		// The control bar is inflated from a stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id of the inflated layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);

			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without null checks elsewhere, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean trackInfoPending;

		if(bundle != null)
		{
			// A visible info dialog or a pending fetch from before the restart makes the load
			// below pass 0 instead of one day.
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");

			if(pendingItem != null)
			{
				trackInfoPending = true;
			}

			infoTitle = bundle.getString("TrackInfoTitle");
			infoAlbum = bundle.getString("TrackInfoAlbum");
			infoArtist = bundle.getString("TrackInfoArtist");
			infoYear = bundle.getString("TrackInfoYear");
			infoStatus = bundle.getString("TrackInfoShoutcast");
			infoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");

			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressActive = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		if(intent != null)
		{
			// Only an AutoPlayTrack index from the launch intent can start playback on arrival.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 is not requested at launch.
		pendingAutoPlay = false;

		// A load or expansion already in progress is not started twice; this screen waits for its
		// broadcast instead.
		if(Audio476081_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio476081_track_types, R.array.Audio476081_track_files);

			if(playlistExpandable == true)
			{
				needRefreshAction = true;
				loadPlaylist(((showingTrackInfo == false) && (trackInfoPending == false)) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio476081/playlist_906517_495624_476081";

				// The four resource arrays are read in parallel, one entry per track.
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio476081_track_files, R.array.Audio476081_track_titles, R.array.Audio476081_track_descriptions, R.array.Audio476081_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			if(bundle == null)
			{
				// Only a fresh start recomputes the expandable state; after a restart the saved
				// flags are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio476081_track_types, R.array.Audio476081_track_files);
			}

			// A running expansion shows the refresh animation, deferred until the menu exists if
			// needed.
			if(Audio476081_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}

		// -1 takes the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
		updateControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch(id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);

				DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog by OK or cancel clears the flag so it is not shown
						// again after a restart.
						showingTrackInfo = false;
					}
				};

				builder.setPositiveButton(android.R.string.ok, buttonClick);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				builder.setOnCancelListener(cancelListener);

				result = builder.create();
			}
			break;

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(metadataTask != null)
						{
							// Cancelling the progress dialog stops the fetch, and the dialog is
							// removed so it is built fresh next time.
							metadataTask.cancel(true);
							metadataTask = null;

							pendingItem = null;

							removeDialog(3);
						}
					}
				};

				progressDialog.setOnCancelListener(cancelListener);
				result = progressDialog;
			}
			break;

			default:
			{
				result = super.onCreateDialog(id);
			}
			break;
		}

		return(result);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar with its icon when visible, otherwise removed.
		if(shareVisible == true)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Without an expandable playlist the refresh item is removed; otherwise a deferred
		// animation starts now that the item exists.
		if(needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressActive == true)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass is passed the inflater and false as its third argument.
		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch keeps a late result from posting dialogs to a destroyed activity.
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		// Dropping the reference makes later null checks skip the service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles options menu actions; items left unhandled here fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// The go-to-current-track action only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;

			case R.id.refresh:
			{
				// The scroll position is saved first, because the expanded playlist rebinds the
				// list and refreshAdapter restores it from listIndex.
				savePlaybackState();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();

				result = true;
			}
			break;

			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					result = true;
				}
			}
			break;

			case R.id.share:
			{
				String text = "";

				// Share prefers the service's now playing text, with the uri added for remote
				// items; otherwise the local current track is described.
				if((audioService != null) && (audioService.hasTrack() == true))
				{
					String trackTitle = audioService.getNowPlayingText();

					if((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false))
					{
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if((audioItem != null) && (audioItem.isRemote() == true))
					{
						if(text.length() > 0)
						{
							text += " ";
						}

						text += audioItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = describeTrack(playlist.getCurrentItem());
				}

				// With nothing found the app name is shared instead.
				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent shareMusic = new Intent(Intent.ACTION_SEND);
				shareMusic.setType("text/plain");

				shareMusic.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareMusic);

				result = true;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				result = true;
			}
			break;

			default:
			{
			}
			break;
		}

		// The repeat items with no playlist and the shuffle items leave result false, so the
		// superclass also sees them.
		if(result == false)
		{
			result = super.onOptionsItemSelected(item);
		}

		return(result);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved on every pause so refreshAdapter can restore the list position later.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills info dialog 2 from the saved fields, or starts the fetch behind progress dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			// Each optional section (artist, album, year, status, description) is shown with its
			// heading and divider only when its text is non-empty, and hidden otherwise.
			if((showingTrackInfo == true) && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if(titleText != null)
				{
					// An empty title shows the track_has_no_title text.
					titleText.setText(((infoTitle != null) && (infoTitle.length() > 0)) ? infoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if((infoArtist != null) && (infoArtist.length() > 0))
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null)
					{
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if((infoAlbum != null) && (infoAlbum.length() > 0))
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null)
					{
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if((infoYear != null) && (infoYear.length() > 0))
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null)
					{
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if((infoStatus != null) && (infoStatus.length() > 0))
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null)
					{
						shoutcastText.setText(infoStatus);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if((infoDescription != null) && (infoDescription.length() > 0))
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null)
					{
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null)
						{
							// Posted so the scroll runs after layout, restoring the position saved
							// before the restart.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			final AudioItem item = pendingItem;

			if(item != null)
			{
				if(item.type.isLiveStream() == true)
				{
					// A live stream whose uri equals lastBadHtml skips the network fetch and shows
					// the empty info at once.
					if(isDifferentFromLastBad(item.uri) == true)
					{
						pendingItem = item;

						// Live streams get a stream info fetch whose callback reaches
						// showShoutcastInfo.
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new ShoutcastCallback(this, item));

						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}

					showShoutcastInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;

				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						// Clears the task fields at once, then posts the dialog swap to the UI
						// thread.
						metadataTask = null;
						pendingItem = null;

						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									AudioItem source = item;

									removeDialog(3);
									infoTitle = source.title;
									infoAlbum = info.album;
									infoArtist = info.artist;
									infoYear = info.year;
									infoStatus = "";
									infoDescription = source.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				// Bundled tracks are read from the app's assets; anything else is fetched from its
				// uri by RemoteInfoTask.
				if(item.isAsset() == true)
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;

					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder when one is set; for example
						// folder "a" and uri "b.mp3" open asset "a/b.mp3", while a null or empty
						// folder opens "b.mp3".
						String path = ((folder != null) && ("".equals(folder) == false)) ? (folder + "/" + fileName) : fileName;

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the dialog still appears, showing only
						// the item's own title and description.
						e.printStackTrace();

						metadataTask = null;
						pendingItem = null;

						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}

					return;
				}

				RemoteInfoTask fileTask = new RemoteInfoTask(listener);
				metadataTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}

			// A null pending item posts the error runnable instead of starting a fetch.
			if(handler != null)
			{
				handler.post(new Audio476081TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if(subMenu != null)
			{
				// The checked entries follow the saved modes each time the menu opens.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subMenuItem = null;

				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if(subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, and any mode not listed below, checks the repeat-off entry.
				int menuId = R.id.repeat_mode_off; // Default value.
				MenuItem subMenuItem = null;

				switch(repeatMode)
				{
					case ALL_TRACKS:
					{
						menuId = R.id.repeat_mode_all;
					}
					break;

					case ONE_TRACK:
					{
						menuId = R.id.repeat_mode_single;
					}
					break;

					default:
					{
					}
					break;
				}

				subMenuItem = subMenu.findItem(menuId);

				if(subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Finishes the waiting ringtone action at permissionPosition when the storage permission was
	 * granted; codes other than 1, 2 and 3 go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// The waiting action is cleared whatever the outcome.
		permissionRequestCode = -1;
		permissionPosition = -1;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed: EXPANDED status
	 * re-expands from resources, and SAVED reloads the JSON.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable == true)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio476081_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				// 1000 * 60 * 60 * 24 = 86400000 ms, the same one-day limit onCreate uses.
				final long EXPIRY_TIME = 1000 * 60 * 60 * 24;
				loadPlaylist(EXPIRY_TIME);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState)
	{
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while a configuration change keeps the instance; onPause clears it.
		retainingInstance = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The pending item is saved so a restarted screen resumes the info fetch.
		if(pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog scroll is read live from the view only while dialog 2 is showing; otherwise
		// the last stored value is not written.
		if((showingTrackInfo == true) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", infoTitle);
		bundle.putString("TrackInfoAlbum", infoAlbum);
		bundle.putString("TrackInfoArtist", infoArtist);
		bundle.putString("TrackInfoYear", infoYear);
		bundle.putString("TrackInfoShoutcast", infoStatus);
		bundle.putString("TrackInfoDescription", infoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressActive);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action unless a bind is already in flight or done;
		// serviceConnection finishes the setup.
		if((serviceBound == false) && (serviceBinding == false))
		{
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field doubles as the registered marker that onStop checks, so every
		// receiver is registered once.
		if(audioReceiver == null)
		{
			IntentFilter stateChanged = new IntentFilter("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED");
			stateChanged.addAction("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChanged.addAction("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED");
			stateChanged.addAction("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED");
			stateChanged.addAction("com.brineria.mobilelegendsringtone.broadcast.ERROR");
			stateChanged.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, stateChanged);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneSet = new IntentFilter("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
			ringtoneSet.addAction("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR");
			ringtoneSet.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSet);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Redraws right away; onServiceConnected redraws again once the service is bound.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if((playlistExpandable == true) && (Audio476081_PlaylistManager.isSavingOrExpanding(this) == false))
		{
			savePlaylist();
		}

		// Stops the cache sync so it cannot touch the list after the screen is hidden.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whether connected or still binding, and clears both flags so onStart binds
		// again.
		if(serviceBound == true || serviceBinding == true)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Also clears the deferred animation flag.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background color; the bar then keeps its current background.
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// -1 here again means the toolbar theme's color.
		updateControlColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the list, the music_controls stub and the content ad container.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither the success nor the error broadcast changes any state here.
			if("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the playlist manager's results. LOADED and EXPANDED both adopt the manager's playlist
	 * with the saved modes, reconnect it to the service and rebind the list; NOT_LOADED falls back
	 * to expanding from resources.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				// Computed before the playlist is replaced: true when the service is connected and
				// has no playlist or plays one that isSamePlaylist accepts as this one. A service
				// playing another screen's list gives false and keeps that list.
				boolean keepPlaying = !((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSamePlaylist(playlist) == false)));

				// The saved modes win over whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio476081_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconnecting before refreshAdapter lets the new list already show the
					// service's current track.
					reconnectService(playlist);

					refreshAdapter();
					updateModeIcons();

					savePlaylist();

					// Installs the new object in the service so later index changes are shared.
					if(keepPlaying == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if((audioService != null) && (isServiceTrackActive() == true) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{
				// A missing or stale saved playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				// Same handling as LOADED, but the playlist is not saved again and the player is
				// not redrawn; the refresh animation stops.
				boolean keepPlaying = !((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSamePlaylist(playlist) == false)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio476081_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					reconnectService(playlist);

					refreshAdapter();
					updateModeIcons();

					if(keepPlaying == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stopped even when no playlist came back.
				stopRefreshAnimation();
			}
			else if("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
			{
			}
			else if("com.brineria.mobilelegendsringtone.Audio476081.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				String state = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS");

				if(state != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(state);

					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
						}
						break;

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						}
						break;

						default:
						{
						}
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors the audio service's broadcasts onto the player bar.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays another playlist.
			if(isServiceTrackActive() == false)
			{
				return;
			}

			if("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action) == true)
			{
				String state = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.STATE");

				intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);

				// A missing state extra makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch(playbackState)
				{
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// While preparing, the pause button is shown and the elapsed time reset.
						updatePlayPauseButtons(true);
						stopBlinking();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
					}
					break;

					case Stopped:
					{
						// A stopped track zeroes progress and shows play.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is cleared unless the no_track placeholder is showing.
						if((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}
					}
					break;

					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;

					case Paused:
					{
						// A pause shows play and blinks the elapsed time.
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;

					default:
					{
					}
					break;
				}

				// Every state change redraws every row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action) == true)
			{
				// Seeks reported by the service move the bar and label.
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
			{
				String message = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a non-empty text arriving while the service is
				// stopped blanks the title unless it currently shows no_track.
				if((message == null) || (message.length() == 0))
				{
					message = getString(R.string.no_track);
				}
				else
				{
					if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							message = "";
						}
					}
				}

				setTrackTitle(message);
			}
			else if("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED".equals(action) == true)
			{
			}
			else if("com.brineria.mobilelegendsringtone.broadcast.ERROR".equals(action) == true)
			{
				String errorMessage = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE");

				if(errorMessage != null)
				{
					// The error text replaces the title; updatePlayerUi keeps it while the title
					// view stays cached.
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
