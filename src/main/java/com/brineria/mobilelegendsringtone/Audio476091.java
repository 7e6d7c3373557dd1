/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, or view its
 * details. The Playlist held in the playlist field is either built straight from resource arrays
 * in onCreate or produced by a separate playlist manager service, which loads, expands and saves
 * it and hands the result back through a static slot plus a local broadcast. onStart binds the
 * audio service and registers the local receivers, and onStop unbinds, unregisters and saves, so
 * broadcasts reach this screen only between those two calls. Playback events from the service
 * update the seek bar, time labels, title and play or pause buttons, while user taps go back to
 * the service as startService intents. Shuffle and repeat modes live in a named preferences file
 * and are copied onto both this screen's playlist and the service's.
 */
package com.brineria.mobilelegendsringtone;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener for the list; refreshTrackList passes it three times to the
 * PlaylistAdapter constructor for exactly these roles.
 */
public class Audio476091 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.AdapterContextListener
{
	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the audio service's playback, then reports whether anything was written so the list can
	 * be redrawn once. It reads the playlist and both services through the activity field, and
	 * onStop cancels it through cacheTask.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio476091 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Set to true by every branch that writes a flag or status, so onPostExecute issues a
			// single list refresh instead of one per item.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
				if (cacheService != null)
				{
					boolean cacheEnabled = CacheSettings.isCacheEnabled();
					boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
					AudioService audioService = activity.audioService;
					// With the audio service present the loop also marks the service's current
					// track; the else branch further down only does the file-existence checks.
					if (audioService != null)
					{
						boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						// isCurrent is only consulted together with playingThisPlaylist, at the
						// STOPPED check and the current-track block, so the empty item used when
						// another playlist is playing never makes a row count as current.
						AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int count = activity.playlist.size();
						for (int i = 0; i < count; ++i)
						{
							// Checked on each item so that cancel(true) from onStop ends the pass
							// early; items already handled keep the state written to them.
							if (isCancelled())
							{
								break;
							}
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem != null)
							{
								String uri = audioItem.uri;
								boolean isCurrent = audioItem.isSameAs(currentTrack);
								if (cacheService.isDownloaded(uri))
								{
									CacheItem cacheItem = cacheService.getItem(uri);
									// A pinned record keeps its pin only when caching is enabled
									// and its fileName is non-empty and names an existing file
									// under getCachedPath; with caching disabled fileExists stays
									// false, so every pinned downloaded record is unpinned.
									if (cacheItem.pinned)
									{
										boolean fileExists = false;
										if (cacheEnabled)
										{
											if (cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(cacheService.getCachedPath(cacheItem.fileName)).exists())
											{
												fileExists = true;
											}
										}
										if (!fileExists)
										{
											cacheService.setItemFlag(uri, false);
											changed = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// A downloaded but unpinned record becomes pinned when its
										// file exists and falls back to NONE when it does not;
										// changed is set in both cases because either call alters
										// the record.
										boolean fileExists = false;
										if (cacheEnabled)
										{
											if (cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(cacheService.getCachedPath(cacheItem.fileName)).exists())
											{
												fileExists = true;
											}
										}
										if (fileExists)
										{
											cacheService.setItemFlag(uri, true);
										}
										else
										{
											cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
									// The state is read from the item fetched before the setItemFlag
									// and setItemStatus calls above, so it may not show their effect.
									CacheItem.CacheState state = cacheItem.state;
									// Auto-download starts queued items only when they are
									// downloadable and not live streams, since a live stream has
									// no finite file to fetch.
									if (autoDownload && state == CacheItem.CacheState.QUEUED)
									{
										if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										{
											cacheService.startDownload(audioItem.uri);
										}
									}
									else
									{
										// Clears stale play markers: a record still saying PLAYING
										// or STREAMING that is not the service's current track of
										// this playlist becomes STOPPED. Example: the service
										// moves from track 2 to track 3; on the next pass track
										// 2's record goes from PLAYING to STOPPED.
										if ((state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) &&
											(!playingThisPlaylist || !isCurrent))
										{
											cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
								// Runs whether or not the item is downloaded, so the current
								// track's row reflects playback even for uncached audio. A service
								// that is neither playing nor paused leaves the record untouched.
								if (playingThisPlaylist && isCurrent)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										}
										else
										{
											cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									}
									else if (activity.audioService.isPaused())
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
					else
					{
						// not playing
						int count = activity.playlist.size();
						// Without a bound audio service no current track can be known, so only pin
						// and file checks run; there is no auto-download and no playback marking
						// here.
						for (int i = 0; i < count; ++i)
						{
							if (isCancelled())
							{
								break;
							}
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem != null)
							{
								String uri = audioItem.uri;
								if (cacheService.isDownloaded(uri))
								{
									CacheItem cacheItem = cacheService.getItem(uri);
									if (cacheItem.pinned)
									{
										boolean fileExists = false;
										if (cacheEnabled)
										{
											if (cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(cacheService.getCachedPath(cacheItem.fileName)).exists())
											{
												fileExists = true;
											}
										}

										if (!fileExists)
										{
											cacheService.setItemFlag(uri, false);
											changed = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										if (cacheEnabled)
										{
											if (cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(cacheService.getCachedPath(cacheItem.fileName)).exists())
											{
												fileExists = true;
											}
										}
										if (fileExists)
										{
											cacheService.setItemFlag(uri, true);
										}
										else
										{
											cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The boxed result is delivered to onPostExecute on the UI thread.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// AsyncTask routes a cancelled task to onCancelled rather than here; this check covers
			// the same case if cancellation lands late, so a cancelled pass never touches the
			// list.
			if (!isCancelled())
			{
				if (result.booleanValue())
				{
					// update UI
					if (activity.listView != null)
					{
						RecyclerView.Adapter adapter = activity.listView.getAdapter();
						if (adapter != null)
						{
							// The task does not record which rows changed, so the whole list is
							// redrawn.
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * A cancelled pass leaves the list as drawn; any records it already updated show up at the
		 * next redraw.
		 */
		@Override
		protected final void onCancelled()
		{

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns the audio service's local broadcasts into player UI updates. It is registered in
	 * onStart and unregistered in onStop, and it ignores every broadcast while the service holds
	 * some other playlist, so these controls never show another screen's track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// isPlaylistPlaying only compares playlists; it is true for a paused or stopped
			// service too, as long as the service holds this playlist.
			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.STATE");
				intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);

				// Enum.valueOf needs the extra to hold an exact constant name; a missing extra
				// throws NullPointerException and an unknown name throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Before audio starts the title is filled from the service and the position
					// shown as zero; the pause button appears at once so the tap that started
					// playback is answered immediately.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopStatusBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// refreshPlayerUi re-reads duration, position and title from the service and
					// restarts the one-second progress loop, which stops itself whenever the
					// service is not playing.
					case Playing:
					{
						refreshPlayerUi();
						updatePlayButtons(true);
						stopStatusBlink();
						break;
					}
					// A blinking time label marks the paused state; every other state calls
					// stopStatusBlink, which makes the label visible again.
					case Paused:
					{
						updatePlayButtons(false);
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
						break;
					}
					case Stopped:
					{
						// onStop nulls seekBar, so a Stopped broadcast arriving before
						// refreshPlayerUi runs again needs a fresh lookup.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopStatusBlink();
						// statusText holds the last text given to setTrackTitle; the check keeps
						// the no-track label when it is already shown and blanks any other title.
						if (statusText != null && !statusText.equals(
							getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
					{
						break;
					}
				}

				// Rows can show the playing or paused track, so every state change redraws the
				// whole list.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The broadcast position drives both the bar and the label, keeping them in
					// the same unit as the maximum set from getDuration in refreshPlayerUi.
					final int seekPosition = intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track label. A non-empty text that
				// arrives while the service is stopped is blanked unless the no-track label is
				// already showing; for example a title sent after Stopped leaves the title area
				// empty instead of naming a track that is not playing.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(
						getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brineria.mobilelegendsringtone.broadcast.ERROR".equals(action))
			{
				// Errors reuse the title area; a null message leaves the current title as it is.
				final String errorMessage = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to LOAD, EXPAND and SAVE. The playlist itself does
	 * not travel in the intent: the manager leaves it in the static getLoadedPlaylist slot and the
	 * broadcast only says which outcome happened.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist, before it is replaced, so it is true when the
				// service holds no playlist or holds the one being replaced; only then is the
				// service switched to the new object below.
				boolean isSameAsAudioService = false;
				AudioService audioService = Audio476091.this.audioService;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null ||
						servicePlaylist.isSamePlaylist(playlist))
					{
						isSameAsAudioService = true;
					}
				}
				// Read from preferences first because the loaded playlist arrives without modes;
				// getShuffleMode and getRepeatMode consult preferences before the playlist, so
				// replacing playlist does not change what they return.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio476091_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// manager can't set playlist mode-related items (listener,
					// context, repeat/shuffle modes).
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the new list's current index onto the track the service is on and
					// gives the list to the service, before the list view is redrawn from it.
					syncServicePlaylist(playlist);

					// refresh UI
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the freshly loaded list back through the manager; savePlaylistFile
					// puts it in the static slot again before sending SAVE.
					savePlaylistFile();
					if (isSameAsAudioService)
					{
						Audio476091.this.audioService.setPlaylist(playlist);
						Audio476091.this.audioService.startIndex = 0;
					}
					refreshPlayerUi();

					// refreshPlayerUi does not start the blinker, so a paused session of this
					// playlist has its blink restarted here after the reload.
					AudioService service = Audio476091.this.audioService;
					if (service != null &&
						isPlaylistPlaying() &&
						service.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
					}
				}
			}
			else if ("com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// no saved playlist, so tell the manager to expand a new one.
				expandPlaylist();
			}
			else if ("com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED except that nothing is saved here, since
				// expandPlaylist asked the manager to save after expanding, and refreshPlayerUi is
				// not called.
				boolean isSameAsAudioService = false;
				AudioService audioService = Audio476091.this.audioService;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null ||
						servicePlaylist.isSamePlaylist(playlist))
					{
						isSameAsAudioService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio476091_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// manager can't set playlist mode-related items (listener,
					// context, repeat/shuffle modes).
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// refresh UI
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// the result is captured before refreshTrackList runs,
					// since the expanded list contains the same tracks.
					if (isSameAsAudioService)
					{
						Audio476091.this.audioService.setPlaylist(playlist);
						Audio476091.this.audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist came back, ending the spinner that expandPlaylist
				// showed.
				hideRefreshItem();
			}
			else if ("com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must hold a PlaylistStatus constant name, as valueOf throws
				// otherwise; a missing extra is ignored.
				String statusName = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						// Save and load errors change nothing visible; only an expansion error has
						// a spinner to close.
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// keep using the playlist we have.
							hideRefreshItem();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 means not yet looked up; the value is passed to AppInfo.getAppName when building fallback
	 * share text.
	 */
	int appAccentColor = -1;
	/**
	 * Mirrors the text last given to setTrackTitle even when no view was found, is compared
	 * against the no-track string in several places, and is saved in the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track-info dialog: created in onCreateDialog, filled in onPrepareDialog,
	 * and read in onSaveInstanceState for its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields below hold what the track-info dialog shows; showTrackInfo sets them,
	 * onPrepareDialog reads them, and all of them survive recreation through the saved bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Track whose details are being fetched; non-null means the progress dialog is running. It is
	 * saved as a parcelable, and in onCreate its presence selects a maximum playlist age of 0.
	 */
	AudioItem pendingTrackItem;
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * The running details fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared by isNewHtml with a stream uri and kept in the saved bundle; volatile makes a write
	 * from any thread visible to later reads on the UI thread.
	 */
	volatile String lastHtml;
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * True when the track arrays allow the playlist manager to expand the playlist; it gates the
	 * save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once the service is connected or the list is refreshed; it is
	 * cleared after the first such attempt.
	 */
	private boolean autoPlayPending;
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Set while the framework retains state across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Shuffle and repeat modes are stored in this named file, apart from the activity's own
	 * getPreferences file that holds the list position and playback state.
	 */
	private static final String SHARED_PREF_NAME = "com.brineria.mobilelegendsringtone.AudioActivity";
	private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Null until the options menu is built, and kept null when the refresh action is not needed,
	 * in which case the spinner calls do nothing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can replay
	 * it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh action stays in the options menu; true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is open; cleared by its OK button and by cancelling it, and
	 * saved so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen; after onServiceConnected it may be the very object the service
	 * plays, so changes to one are seen by both.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheListener pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Request code (1 to 3) waiting on a permission step, or -1 when none is pending.
	 */
	private int pendingPermissionRequest = -1;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	/**
	 * Holds the track index for the pending request, or -1; it is passed as the index argument of
	 * setAsSound.
	 */
	private int pendingPermissionType = -1;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; kept apart from codes 1 to 3 so
	 * onActivityResult can recognise it.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	/**
	 * applyColorTheme replaces accentColor during onCreate; primaryColor keeps this starting value
	 * only when it is called with -1 and no toolbar theme resolves.
	 */
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound becomes true in onServiceConnected and serviceBinding from the moment
	 * bindService is called; onStart checks both so it never binds twice, and onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blink: each blinker tick applies it to the time label and then flips it.
	 */
	private boolean statusVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once,
	 * either on service connection or on list refresh.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// get service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// update Activity UI
			refreshPlayerUi();

			if (audioService != null)
			{
				if (isPlaylistPlaying())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
					}
				}
			}
			// Three cases: a service with no tracks is given this playlist; a service already
			// holding this playlist makes the activity adopt the service's object so both share
			// one current index and state; a service holding another playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist == null || loadedPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePending(false);
				}
				else if (playlist.isSamePlaylist(loadedPlaylist))
				{
					// make sure the service and activity are using the same
					// playlist object.
					playlist = loadedPlaylist;
					audioService.startIndex = 0;
					audioService.setResumePending(false);

					PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(loadedPlaylist);
					}
				}
				// Autoplay waits for the binding because playTrack does nothing without
				// audioService; both requests are cleared so a later reconnect does not replay
				// them.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Sent right after binding: switchFile first, then loadIfNeeded for this screen's
			// cache file.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadIfNeeded("Audio476091_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingTask = null;
		}
	};
	/**
	 * Each tick flips the time label between visible and invisible; it is started in the paused
	 * cases and stopped by stopStatusBlink.
	 */
	private Blinker statusBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	/**
	 * Keeps the seek bar moving: each run copies the service position, then reposts itself one
	 * second later only while the service is playing, so the loop ends by itself when playback
	 * pauses or stops or when seekBar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int seekPos = audioService.getPosition();
					// getPosition returns -1 when there is no position; the label then reads 0:00.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Stores the text first so statusText stays right when the view is missing. The view is looked
	 * up lazily because playTrack and onStop null the cached reference.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	/**
	 * Same lazy lookup as setTrackTitle, for the elapsed-time label that the blinker also toggles.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. A bare playlist
	 * carrying path, load mode, modes and id is left in the static slot for the manager to fill;
	 * the manager answers with PLAYLIST_EXPANDED or an ERROR, and the spinner shown at the end
	 * stays until then.
	 */
	private void expandPlaylist()
	{
		// the expansion is done by the playlist manager service.
		Intent expandIntent = new Intent(
			"com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio476091_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio476091/playlist_906517_495624_476091";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// Same id as the playlist built directly in onCreate, so both forms of this screen's
		// playlist carry one id.
		builder.id = getClass().getName();
		Audio476091_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio476091_track_files
		);
		expandIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio476091_track_titles
		);
		expandIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio476091_track_descriptions
		);
		expandIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio476091_track_types
		);
		expandIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
			"Audio476091_playlist.json"
		);
		// tell the playlist manager to save the expanded playlist
		expandIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		showRefreshItem();
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
			SHARED_PREF_NAME, MODE_PRIVATE);
	}
	/**
	 * Saves the first fully visible row, or 0 when none is, into the activity's private
	 * preferences, together with the playlist's playback state and current index when a playlist
	 * exists; refreshTrackList scrolls back to listIndex.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause or the
					// refresh action continues.
					editor.commit();
				}
			}
		}
	}
	/**
	 * Builds the share text. For example, title "T" with artist "B" and year "Y" but no album
	 * gives "T (B, Y)". A remote item then gets a space and its uri appended. With no title, the
	 * uri alone is used. The result is wrapped in the listening_to string, or empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasMetadata = hasAlbum || hasArtist || hasYear;
				if (hasMetadata)
				{
					// Album comes first, then artist, then year, each joined by a comma. Example:
					// title "T", album "A", no artist, year "Y" gives "T (A, Y)"; title "T" with
					// only artist "B" gives "T (B)".
					String albumString = title + " (";
					if (hasAlbum)
					{
						albumString += album;
						if (hasArtist)
						{
							albumString += ", " + artist;
						}
						if (hasYear)
						{
							albumString += ", " + year;
						}
					}
					else if (hasArtist)
					{
						albumString += artist;
						if (hasYear)
						{
							albumString += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							albumString += year;
						}
					}
					title = albumString + ")";
				}
				// A remote item also shares its address: "T (B)" with uri "u" becomes "T (B) u".
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				message = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				message = item.uri;
			}
		}
		// Example: message "T (B)" is formatted into the listening_to string; an item with neither
		// title nor uri yields "".
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}
	/**
	 * Marks the index as current on this playlist, then plays only when the adapter has an item
	 * there and the service exists; without a service just the selection moves. The playlist is
	 * given to the service before the play intent so TRACK_INDEX refers to this list.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
		if (selectedItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setResumePending(false);

				// now tell the service to play the selected track.
				Intent playTrackIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				playTrackIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX",
					index);
				startService(playTrackIntent);

				// Forces setTrackTitle to look the title view up again.
				trackTitleView = null;
				// When the binding was dropped, the play intent is reused to bind, and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playTrackIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Expands the refresh action's view to show progress; if the menu does not exist yet the
	 * request is kept in refreshPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		refreshPending = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			refreshPending = true;
		}
	}
	/**
	 * Collapses the spinner if the menu exists and drops any request still waiting for the menu.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}
	/**
	 * Asks the manager to load the saved playlist file, passing maxAge as its maximum age in
	 * milliseconds; onCreate passes 86400000 (24 hours) normally and 0 while a track-info dialog
	 * is being restored. The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
	 * triggers an expansion.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent loadIntent = new Intent(
			"com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.action.LOAD",
			null,
			this,
			Audio476091_PlaylistManager.class);
		loadIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
			"Audio476091_playlist.json");
		loadIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge
		);
		startService(loadIntent);
	}
	/**
	 * Only drags by the user seek; setProgress calls from the code arrive with fromUser false, so
	 * the progress loop and broadcasts never seek back. The label follows the drag even when the
	 * service holds another playlist, but no seek is sent then.
	 */
	private SeekBar.OnSeekBarChangeListener sbListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser && audioService != null)
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormat.format(progress));
			}
		}
		@Override
		public final void onStartTrackingTouch(SeekBar seekBar)
		{
		}
		@Override
		public final void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};
	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, scrolls back to
	 * the saved row, and then runs any pending autoplay. Autoplay runs only when the service is
	 * stopped, or paused on another playlist; either way the request is cleared. Example: the
	 * service is already playing this list, so the AutoPlayTrack extra is dropped and playback
	 * continues undisturbed.
	 */
	private void refreshTrackList()
	{
		if (listView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = listView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio476091);
			listView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// restore the scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null)
		{
			// restore playback
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}
	/**
	 * Exactly one of play and pause is visible; pause shows only when requested and the service
	 * holds this playlist.
	 */
	private void updatePlayButtons(boolean showPause)
	{
		boolean isPlaying = showPause && isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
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
	 * Stops blinking and forces the time label visible, since a blink may have left it hidden; it
	 * does nothing while currentTimeView has not been looked up.
	 */
	private void stopStatusBlink()
	{
		if (statusBlinker != null)
		{
			if (currentTimeView != null)
			{
				statusBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive accent colour and SHUFFLE tints whatever
	 * icon is present with the primary colour, so the tint alone tells the two modes apart.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)
			findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int themePrimaryColor;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					themePrimaryColor = accentColor;
					break;
				}
				case SHUFFLE:
				{
					themePrimaryColor = primaryColor;
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(themePrimaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted with the
	 * primary colour and OFF with the inactive accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int themePrimaryColor;
			switch (mode)
			{
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					themePrimaryColor = primaryColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					themePrimaryColor = primaryColor;
					break;
				}
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					themePrimaryColor = accentColor;
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(themePrimaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, updates the icon, stores
	 * the mode name in preferences and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			// The service's list is shuffled on its own only when hasSameItems does not report a
			// match with this playlist; this playlist was already shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !serviceList.hasSameItems(playlist)))
			{
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	/**
	 * Preferences win: the lookup defaults to SEQUENTIAL when the key is absent, so the playlist,
	 * service and SEQUENTIAL fallbacks below apply only when getPrefs returns null. A stored name
	 * that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode foundMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String modeText = preferences.getString(
				PREF_PLAYLIST_SHUFFLE_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			foundMode = Playlist.ShuffleMode.valueOf(modeText);
		}
		if (foundMode == null)
		{
			if (playlist != null)
			{
				foundMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				foundMode = audioService.getShuffleMode();
			}
			else
			{
				foundMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return foundMode;
	}
	/**
	 * From API 23 changing system sounds needs the user-granted write-settings permission; earlier
	 * versions need no check.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Both buttons share one listener, which tells them apart by button index; the cancel listener
	 * covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Stores the request code and track index before showing the explanation, because the answer
	 * comes back later through onActivityResult. OK opens the system write-settings screen;
	 * cancelling or dismissing clears the pending request.
	 */
	private void checkWriteSettingsAndSet(final int requestCode, int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int btnIndex)
				{
					switch (btnIndex)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// A package: uri opens the settings page for this application.
							intent.setData(Uri.parse("package:com.brineria.mobilelegendsringtone"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}
	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and telephony for ringtones; each failure ends with a long toast. The actual work runs in
	 * SetRingtoneService, which receives the item, playlist folder and RingtoneManager type.
	 */
	private void setAsSound(int index, final int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem selectedItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", selectedItem);
					setRingtoneIntent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Last step before setting a sound. With storage permission already granted, the sound is set
	 * at once and the pending request cleared; otherwise the system request is made, after an
	 * explanation dialog when the platform asks for one, and the answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void checkStoragePermissionAndSet(final int requestCode, int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int btnIndex)
						{
							switch (btnIndex)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses pendingPermissionRequest, which was set to requestCode
									// when this method began.
									ActivityCompat.requestPermissions(Audio476091.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_SET_NOTIFICATION_SOUND:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_SET_ALARM_SOUND:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}
	/**
	 * A grant continues with the track index kept in pendingPermissionType; a denial, or an empty
	 * result array from an interrupted request, does nothing. The pending request is cleared for
	 * every code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}
	/**
	 * The settings screen gives no useful result code, so canWriteSettings is asked again; if now
	 * granted, the flow continues with the storage check for the remembered request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
				{
					checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * A negative index, such as a row without a position, is ignored.
	 */
	@Override
	public final void onTrackSelected(int index)
	{
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each action is a menu group id and the row position rides in the item id;
	 * onContextItemSelected reads both back. The details entry appears only when the row has an
	 * item, and the ringtone entry also needs a telephony-capable device.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	/**
	 * True only for a non-null uri that differs from lastHtml; it reads lastHtml without changing
	 * it.
	 */
	private boolean isNewHtml(String uri)
	{
		boolean isNew = false;
		if (uri != null)
		{
			isNew = !uri.equals(lastHtml);
		}
		return isNew;
	}
	/**
	 * May be called from a fetch callback off the UI thread: task state is cleared at once, while
	 * dialog work is posted to the handler, which belongs to the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem audioItem,
		final ShoutcastInfo info)
	{
		currentTask = null;
		pendingTrackItem = null;
		// update UI
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					String shoutcastInfo;
					// Stream details are used only when info is neither null nor the shared empty
					// instance, compared by reference.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// The current song goes under the station title after a blank line:
							// title "Radio" with song "Song" becomes "Radio", an empty line, then
							// "Song".
							trackInfoTitle = audioItem.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status counts as online; the remaining lines add listener
						// counts, peaks, maximum and bitrate, one per line.
						shoutcastInfo = getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						shoutcastInfo += separator;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
						shoutcastInfo += separator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo += separator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo += separator;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// These paths supply no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// A newly shown dialog starts at the top; a restored one uses the scroll
					// position read from the bundle instead.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Reuses one Toast so rapid taps replace its text instead of queueing several toasts; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
		{
			return;
		}
		if (toast == null)
		{
			int duration = Toast.LENGTH_SHORT;
			toast = Toast.makeText(this, "", duration);
		}
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}
	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * -1 asks for the toolbar theme's foreground colour; any other value is used directly. The
	 * accent becomes the theme's inactive variant of the primary colour. onCreate calls this with
	 * -1 and onToolbarSwatchReady calls it again with the toolbar's text colour.
	 */
	private void applyColorTheme(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				Context themedContext = ThemeUtils.themeFor(this, themeResId);
				color = ThemeUtils.getForegroundColor(themedContext);
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		accentColor = primaryColor;
		int themeResId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			Context themedContext = ThemeUtils.themeFor(this, themeResId);
			accentColor = ThemeUtils.getInactiveColor(themedContext, primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}
	/**
	 * Looks the seek bar up on every call because onStop nulls it. Without a service holding this
	 * playlist the controls reset to an idle no-track state; otherwise they mirror the service,
	 * starting the one-second progress loop when it is playing.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				// The bar's maximum is the track duration, so positions from getPosition and the
				// position broadcasts map straight onto it.
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the label only when no title has been shown, so an
				// error or blank set by a broadcast is not overwritten.
				if (trackTitleView == null ||
					statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				String seekLabel = "0:00";
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					seekLabel = TimeFormat.format(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
				}
				setCurrentTimeText(seekLabel);
				int duration = audioService.getDuration();
				String totalLabel = "0:00";
				// A duration of -1 leaves the total label at 0:00.
				if (duration != -1)
				{
					totalLabel = TimeFormat.format(duration);
				}
				setTotalTimeText(totalLabel);
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is set again on each refresh because the seek bar reference may have
			// been looked up anew.
			seekBar.setOnSeekBarChangeListener(sbListener);
			updatePlayButtons(audioService.isPlaying());
		}
	}
	// points the service's current track at the same item in the new playlist,
	// then hands the new playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// When the service's list differs from this playlist, the new list must belong to
				// the same playlist or the service keeps what it has. The index is then found in
				// the new list: the service list's current index when its item is still the
				// service's current item, otherwise the current item located by identity and then
				// by uri. Example: service on uri "b", the new list has "b" at index 3, so index 3
				// becomes current.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so rows of the new list show the state
				// the service is in.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Play hands this playlist to the service with its current index; pause and stop go straight
	 * to the service. Previous and next move the service when it holds this playlist, and
	 * otherwise only move the selection in this list. Shuffle toggles between its two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				int resumeTrackIndex = 0;
				if (playlist != null)
				{
					resumeTrackIndex = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX",
					resumeTrackIndex);
				serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE",
					0);
				startService(serviceIntent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			boolean shuffle = mode == Playlist.ShuffleMode.SEQUENTIAL;
			if (shuffle)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}

		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
	/**
	 * The service is told first so an ongoing track follows the new mode; then this playlist, the
	 * icon and preferences are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		String[] parentClassNamesArray = res.getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}
	/**
	 * Same lookup order as getShuffleMode, with OFF as the default when the key is absent.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode foundMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String modeText = preferences.getString(
				PREF_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			foundMode = Playlist.RepeatMode.valueOf(modeText);
		}
		if (foundMode == null)
		{
			if (playlist != null)
			{
				foundMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				foundMode = audioService.getRepeatMode();
			}
			else
			{
				foundMode = Playlist.RepeatMode.OFF;
			}
		}
		return foundMode;
	}
	/**
	 * Saves the dialog state, the dialog's live scroll position when it is open, the refresh flags
	 * and the title, so onCreate can rebuild the screen after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		if (pendingTrackItem != null)
		{
			out.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		out.putString(LAST_BAD7_HTML, lastHtml);
		out.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		out.putString(TRACK_INFO_TITLE, trackInfoTitle);
		out.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		out.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		out.putString(TRACK_INFO_YEAR, trackInfoYear);
		out.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		out.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		out.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		out.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		out.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		out.putString(STATUS_TEXT, statusText);
	}
	/**
	 * Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only
	 * when refreshNeeded, and a spinner requested before the menu existed is shown now; without
	 * refresh, refreshMenuItem is nulled so the spinner calls do nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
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

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * The playlist comes from one of three places: if the manager is idle and the playlist is
	 * expandable, the saved file is loaded and the answer arrives through the receiver registered
	 * in onStart; a non-expandable playlist is built from the resource arrays right away; a busy
	 * manager is left to finish and broadcast its result.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio476091_activity_title);

		ViewStub musicControls = (ViewStub)
			findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(
				R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View root = musicControls.inflate();
			if (root == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)
			findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)
			findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevBtn = (ImageButton)
			findViewById(R.id.prev);
		if (prevBtn != null)
		{
			prevBtn.setOnClickListener(this);
		}
		ImageButton nextBtn = (ImageButton)
			findViewById(R.id.next);
		if (nextBtn != null)
		{
			nextBtn.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)
			findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)
			findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		listView = (RecyclerView) findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		// The accent colour is looked up only once per instance.
		if (appAccentColor == -1)
		{
			appAccentColor = AppInfo.getAccentColor(this);
		}
		// Becomes true when a details fetch was in progress before recreation, which makes the
		// playlist load below use a maximum age of 0.
		boolean gettingTrackInfo = false;
		if (state != null)
		{
			showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = state.getString(LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) state.getParcelable(GETTING_TRACK_INFO);
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = state.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
			trackInfoYear = state.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = state.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = state.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only the AutoPlayTrack extra can start playback on launch; the track-0 flag starts
		// cleared.
		autoPlayPending = false;
		if (!Audio476091_PlaylistManager.isLoadingOrExpanding(this))
		{
			// not-loading AND not-expanding
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio476091_track_types,
				R.array.Audio476091_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				if (!showingTrackInfo && !gettingTrackInfo)
				{
					loadPlaylistFile(86400000L);
				}
				else
				{
					loadPlaylistFile(0);
				}
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio476091/playlist_906517_495624_476091";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio476091_track_files,
					R.array.Audio476091_track_titles,
					R.array.Audio476091_track_descriptions,
					R.array.Audio476091_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				// update UI and services
				refreshTrackList();
			}
		}
		else
		{
			// is-loading OR is-expanding
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio476091_track_types,
					R.array.Audio476091_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion already in progress shows the spinner; with the menu not built yet this
			// is deferred through refreshPending.
			if (Audio476091_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		applyColorTheme(-1);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * The group id picks the action and the item id is the track index; -1 goes to the base class.
	 * Setting a sound first needs write-settings and then storage permission, so the flow may pass
	 * through onActivityResult and onRequestPermissionsResult before setAsSound runs. A disallowed
	 * action breaks out and still returns true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId())
		{
			case 1:
			{
				if (!ringtoneAllowed)
				{
					break;
				}
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, index);
				}
				else
				{
					checkWriteSettingsAndSet(REQUEST_SET_RINGTONE, index);
				}
				return true;
			}
			case 2:
			{
				if (!notificationAllowed)
				{
					break;
				}
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, index);
				}
				else
				{
					checkWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, index);
				}
				return true;
			}
			case 3:
			{
				if (!alarmAllowed)
				{
					break;
				}
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, index);
				}
				else
				{
					checkWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, index);
				}
				return true;
			}
			case 4:
			{
				if (!shareAllowed)
				{
					break;
				}
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						String shareMessage = describeTrack(item);
						// describeTrack gives "" for an item with neither title nor uri.
						if (shareMessage.length() == 0)
						{
							String appName = AppInfo.getAppName(this, appAccentColor);
							shareMessage = getString(R.string.listening_to, appName);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
				if (shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
				break;
			}
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						item.type.isLiveStream();
						pendingTrackItem = item;
						// showDialog triggers onPrepareDialog, which starts the fetch for
						// pendingTrackItem.
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				return true;
			}
			case 11:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// Downloads a track and plays it when done: a PendingIntent for
						// AudioService's PLAY action carries the index, playlist id, manager
						// prefix, title and a nested PendingIntent that reloads the playlist file.
						// Fresh request codes from IdGenerator keep these PendingIntents from
						// being matched to earlier ones with equal intents.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX",
							Audio476091_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TITLE", title);
						}
						Intent loadIntent = Audio476091_PlaylistManager.createLoadIntent(this,
							"Audio476091_playlist.json");
						playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the request directly; otherwise the same
						// request goes out as a DOWNLOAD intent with the autoplay PendingIntent
						// attached.
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri, false, true, autoplay);
						}
						else
						{
							Intent download = new Intent(
								"com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI",
								trackItem.uri);
							download.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY",
								true);
							download.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT",
								autoplay);
							startService(download);
						}
						getEventKey();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			case 12:
			{
				// Download without playback, through the bound service or a DOWNLOAD intent.
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(trackItem.uri);
							return true;
						}

						Intent download = new Intent(
							"com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI",
							trackItem.uri);
						download.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY",
							false);
						startService(download);
						return true;
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it the action falls through to
				// return true having done nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			}
			case 14: case 15:
			{
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the row is the service's current track of this
			// playlist.
			case 16:
			{
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setResumePending(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setResumePending(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			}
			case 18:
			{
				// For the current track the service seeks to zero and the saved progress is reset;
				// for any other row only the saved progress is reset, which needs the cache
				// service.
				if (audioService != null && playlist != null)
				{
					boolean shouldReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index),
								0);
						}
						shouldReset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index),
							0);
						shouldReset = true;
					}
					if (shouldReset)
					{
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						if (audioCacheService != null)
						{
							// Delete goes to the bound service or, without a binding, as a DELETE
							// intent.
							audioCacheService.delete(trackItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent(
							"com.brineria.mobilelegendsringtone.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476091_activity_title);
	}
	/**
	 * A background of -1 leaves the controls' background unchanged; the text colour always becomes
	 * the controls' primary colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}
	/**
	 * The details dialog keeps its view in trackInfoView, and both OK and cancel clear
	 * showingTrackInfo so it is not restored later. Cancelling the progress dialog cancels the
	 * running fetch and removes the dialog so it is rebuilt fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int btnIndex)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			}
			case GETTING_TRACK_INFO_DIALOG_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}
	/**
	 * Runs on every showDialog. For the details dialog each section is filled from the trackInfo
	 * fields and hidden with its heading and divider when empty. For the progress dialog the fetch
	 * for pendingTrackItem starts here, and a missing item posts a runnable that closes the
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleMeta = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleMeta != null)
				{
					String titleText = trackInfoTitle;
					// An empty or missing title shows the track_has_no_title string instead.
					if (titleText == null || titleText.length() == 0)
					{
						titleText = getString(R.string.track_has_no_title);
					}
					titleMeta.setText(titleText);
				}
				View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				View artistBreak = trackInfoView.findViewById(R.id.artist_line);
				TextView artistMeta = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHead != null)
					{
						artistHead.setVisibility(View.VISIBLE);
					}
					if (artistBreak != null)
					{
						artistBreak.setVisibility(View.VISIBLE);
					}
					if (artistMeta != null)
					{
						artistMeta.setText(trackInfoArtist);
						artistMeta.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHead != null)
					{
						artistHead.setVisibility(View.GONE);
					}
					if (artistBreak != null)
					{
						artistBreak.setVisibility(View.GONE);
					}
					if (artistMeta != null)
					{
						artistMeta.setVisibility(View.GONE);
					}
				}
				View albumHead = trackInfoView.findViewById(R.id.album_heading);
				View albumBreak = trackInfoView.findViewById(R.id.album_line);
				TextView albumMeta = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHead != null)
					{
						albumHead.setVisibility(View.VISIBLE);
					}
					if (albumBreak != null)
					{
						albumBreak.setVisibility(View.VISIBLE);
					}
					if (albumMeta != null)
					{
						albumMeta.setText(trackInfoAlbum);
						albumMeta.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHead != null)
					{
						albumHead.setVisibility(View.GONE);
					}
					if (albumBreak != null)
					{
						albumBreak.setVisibility(View.GONE);
					}
					if (albumMeta != null)
					{
						albumMeta.setVisibility(View.GONE);
					}
				}
				View yearHead = trackInfoView.findViewById(R.id.year_heading);
				View yearBreak = trackInfoView.findViewById(R.id.year_line);
				TextView yearMeta = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHead != null)
					{
						yearHead.setVisibility(View.VISIBLE);
					}
					if (yearBreak != null)
					{
						yearBreak.setVisibility(View.VISIBLE);
					}
					if (yearMeta != null)
					{
						yearMeta.setText(trackInfoYear);
						yearMeta.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHead != null)
					{
						yearHead.setVisibility(View.GONE);
					}
					if (yearBreak != null)
					{
						yearBreak.setVisibility(View.GONE);
					}
					if (yearMeta != null)
					{
						yearMeta.setVisibility(View.GONE);
					}
				}
				View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastBreak = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastMeta = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHead != null)
					{
						shoutcastHead.setVisibility(View.VISIBLE);
					}
					if (shoutcastBreak != null)
					{
						shoutcastBreak.setVisibility(View.VISIBLE);
					}
					if (shoutcastMeta != null)
					{
						shoutcastMeta.setText(trackInfoShoutcast);
						shoutcastMeta.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHead != null)
					{
						shoutcastHead.setVisibility(View.GONE);
					}
					if (shoutcastBreak != null)
					{
						shoutcastBreak.setVisibility(View.GONE);
					}
					if (shoutcastMeta != null)
					{
						shoutcastMeta.setVisibility(View.GONE);
					}
				}
				View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
				View descriptionBreak = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionMeta = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHead != null)
					{
						descriptionHead.setVisibility(View.VISIBLE);
					}
					if (descriptionBreak != null)
					{
						descriptionBreak.setVisibility(View.VISIBLE);
					}
					if (descriptionMeta != null)
					{
						descriptionMeta.setText(trackInfoDescription);
						descriptionMeta.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the text is laid out; scrolling
						// before layout would have no height to scroll.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHead != null)
					{
						descriptionHead.setVisibility(View.GONE);
					}
					if (descriptionBreak != null)
					{
						descriptionBreak.setVisibility(View.GONE);
					}
					if (descriptionMeta != null)
					{
						descriptionMeta.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				// Streams fetch metadata only when the uri differs from lastHtml; otherwise the
				// dialog opens at once without stream details.
				if (trackItem.type.isLiveStream())
				{
					// stream: only fetch metadata when the page differs from the last one
					if (isNewHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						MetadataCallback metaCallback = new MetadataCallback(this, trackItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(metaCallback);
						currentTask = metadataTask;
						metadataTask.execute(new String[] { trackItem.uri });
					}
					else
					{
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					// file
					pendingTrackItem = trackItem;
					TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, trackItem);
					if (trackItem.isAsset())
					{
						// asset
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try
						{
							String assetFilename = trackItem.uri;
							// Asset paths are relative to the playlist folder: folder "a" with uri
							// "x.mp3" opens "a/x.mp3"; a null or empty folder leaves the uri as
							// is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								assetFilename = folder + "/" + assetFilename;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFilename);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (final IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio476091ShowTrackInfoTask(this, trackItem));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						currentTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new TrackInfoDismissRunnable(this));
				}
			}
		}
	}
	/**
	 * Repeat entries act only with a playlist present. The shuffle entries leave itemSelected
	 * false, so the base class is also offered them, as is any id not handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemSelected = false;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemSelected = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemSelected = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemSelected = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				itemSelected = true;
				break;
			}
			// The scroll position is saved first so refreshTrackList can return to it after the
			// expanded list arrives.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				itemSelected = true;
				break;
			}
			// Prefers the service's now-playing text, adding the address of a remote item; without
			// a service track it describes this playlist's current item, and with nothing at all
			// it names the app.
			case R.id.share:
			{
				String shareMessage = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						shareMessage = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareMessage.length() > 0)
						{
							shareMessage += " ";
						}
						shareMessage += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareMessage = describeTrack(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0)
				{
					String appName = AppInfo.getAppName(this, appAccentColor);
					shareMessage = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				itemSelected = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// tell the service to stop.
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				itemSelected = true;
				break;
			}
		}
		if (!itemSelected)
		{
			boolean superHasItem = super.onOptionsItemSelected(item);
			if (superHasItem)
			{
				return true;
			}
		}
		return itemSelected;
	}
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// set shuffle menu item
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int subMenuItemId = mode ==
					Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(subMenuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		// set repeat-mode menu item
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				int subMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						subMenuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						subMenuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						subMenuItemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = repeatMenu.findItem(subMenuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onUserLeaveHint () {}
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state); }
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * On return from the stopped state an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED expands again, SAVED reloads the file with a 24-hour
	 * maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio476091_PlaylistManager
				.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause so refreshTrackList can restore the scroll position.
		savePlaybackState();

		retainingConfig = false;
	}
	/**
	 * True when the service holds this playlist, whatever its playback state.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * The playlist is passed through the manager's static slot before SAVE is sent, since the
	 * intent carries only the file name.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent(
			"com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.action.SAVE",
			null,
			this,
			Audio476091_PlaylistManager.class);
		saveIntent.putExtra(
			"com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
			"Audio476091_playlist.json");
		Audio476091_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Binds the audio service unless a binding exists or is in progress, registers the three local
	 * receivers once each, then refreshes the controls from whatever service state is already
	 * known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// bind to the service.
			Intent serviceIntent = new Intent(
				"com.brineria.mobilelegendsringtone.audio.action.START",
				null,
				this,
				AudioService.class);
			serviceIntent.putExtra(
				"com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE",
				0);
			// The START action with BIND_AUTO_CREATE creates the service if needed; the UI catches
			// up in onServiceConnected.
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// bind to any broadcasts from the audio service.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter(
				"com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction(
				"com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction(
				"com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction(
				"com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction(
				"com.brineria.mobilelegendsringtone.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The receivers are registered with LocalBroadcastManager, so only broadcasts sent
			// through it inside this process reach them.
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(
					audioServiceReceiver, audioIntentFilter);
			}
		}

		// bind to any broadcasts from the ringtone service.
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
				"com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(
					setRingtoneReceiver, ringtoneFilter);
			}
		}

		// bind to any broadcasts from the playlist manager service.
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistServiceFilter = new IntentFilter(
				"com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistServiceFilter.addAction(
				"com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistServiceFilter.addAction(
				"com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistServiceFilter.addAction(
				"com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistServiceFilter.addAction(
				"com.brineria.mobilelegendsringtone.Audio476091.PlaylistManager.broadcast.ERROR");
			playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(
					playlistManagerReceiver, playlistServiceFilter);
			}
		}

		refreshPlayerUi();
	}
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is busy saving or expanding, so a save here
		// does not race the manager's own write.
		if (playlistExpandable && !Audio476091_PlaylistManager
			.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (cacheTask != null)
		{
			// A running cache pass is cancelled because the screen it would refresh is going away.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the next lookups find the views again after the screen returns.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}
	@Override
	protected void onDestroy()
	{
		// Any running details fetch is cancelled and the references it would use are dropped
		// before the base class tears the activity down.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}
}
