/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to a playback service, and
 * mirrors that service's broadcasts into a seek bar, time labels, play/pause buttons and list
 * rows. It also lets a track be shared, inspected in an info dialog, or saved as a ringtone,
 * notification or alarm sound. Loading and expansion go to a playlist manager service as intents
 * and come back as local broadcasts. PlaylistManagerReceiver handles those broadcasts, installs
 * the returned playlist and hands it to the bound player. Shuffle and repeat modes live in shared
 * preferences and are copied onto whichever playlist objects exist. A ringtone save first checks
 * write-settings permission, then storage permission. It carries the pending type and track in two
 * fields until the flow ends.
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
 * The activity is its own click listener for the transport buttons. It is also the adapter's
 * track-click and context-menu listener, so PlaylistAdapter calls back into onTrackSelected and
 * onCreateTrackMenu.
 */
@SuppressWarnings("unused")
public class Audio476058 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Turns player broadcasts into UI changes. The receiver is registered in onStart and
	 * unregistered in onStop, so it only acts while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is dropped unless the bound player holds this screen's playlist, so
			// another playlist's progress or title never reaches these views.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.STATE");
				intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException when the state extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is starting. The title is refreshed from the player, pause is
					// shown, any blink from a paused state stops, and the clock resets to zero
					// before position broadcasts arrive.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows the play button and starts the blinker, which flips the
					// current-time label's visibility on each tick so the frozen time flashes.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// onStop sets seekBar to null, so it is looked up again here before being
					// reset. The title is cleared only when it holds something other than the
					// no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if ((statusText != null) &&
						        !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state broadcast redraws all rows, so row indicators follow the player
				// without tracking which row changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent. It drives both the seek bar
					// and the formatted current-time label.
					int seekPosition = intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to no_track. A real text is blanked when the
				// player is stopped and a non-placeholder title is showing, which matches what the
				// Stopped branch does.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) &&
				           (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
				           (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.brineria.mobilelegendsringtone.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE");
				// Errors reuse the title slot. A broadcast without a message leaves the current
				// title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	/**
	 * Background pass that reconciles each track's cache record with the files on disk and with
	 * the player's current track. It returns TRUE when any record changed, so onPostExecute knows
	 * to redraw the list. The activity field is dereferenced without a check, so it must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio476058 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {

			boolean changedState = false;
			boolean fileExists;
			Playlist currentPlaylist = activity.playlist;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Both cache settings are read once per pass, so every track in the loop is judged
				// against the same values.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				// When auto-download is on, tracks in the QUEUED state start downloading below.
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The current track is only taken from the player when the player holds this
					// same playlist. Otherwise the comparison is made against AudioItem.empty().
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem track = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked before each track. A cancel(true) from onStop
					// therefore ends the pass early, and changes already made are kept.
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						String filename;
						boolean currentTrack;
						CacheItem.CacheState cacheState;
						if (item != null) {
							filename = item.uri;
							currentTrack = item.isSameAs(track);
							// Only records for tracks the cache service reports as downloaded are
							// examined here. The play-state updates further down run for every
							// track.
							if (activity.audioCacheService.isDownloaded(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								// A track marked cached stays cached only if the cache is on and
								// its file exists. Otherwise the flag is cleared.
								if (cacheItem.pinned) {
									// A file counts as present only when caching is on, the record
									// names a non-empty file, and that file exists at the
									// service's cached path. With the cache off, every downloaded
									// file counts as missing.
									if (cacheEnabled && (activity.audioCacheService != null) &&
									    (cacheItem.fileName != null) &&
									    (cacheItem.fileName.length() > 0) &&
									    (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
										fileExists = true;
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(filename, false);
										changedState = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && (activity.audioCacheService != null) &&
									    (cacheItem.fileName != null) &&
									    (cacheItem.fileName.length() > 0) &&
									    (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
										fileExists = true;
									} else {
										fileExists = false;
									}
									if (fileExists) {
										activity.audioCacheService.setItemFlag(filename, true);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									changedState = true;
								}
								cacheState = cacheItem.state;
								// Auto-download only starts tracks that are downloadable and not
								// live streams. Other QUEUED tracks stay queued.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.startDownload(item.uri);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
								           (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!(playingThisPlaylist && currentTrack)) {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
										changedState = true;
									}
								}
							}
							// The player's current track becomes STREAMING or PLAYING while
							// playing and PAUSED while paused. A stopped player leaves its record
							// unchanged. This runs whether or not the track was downloaded.
							if (playingThisPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									changedState = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
									changedState = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded-file checks run, and no play
					// states are touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						String filename;
						if (item != null) {
							filename = item.uri;
							if (activity.audioCacheService.isDownloaded(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheEnabled && (activity.audioCacheService != null) &&
								    (cacheItem.fileName != null) &&
								    (cacheItem.fileName.length() > 0) &&
								    (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
									fileExists = true;
								} else {
									fileExists = false;
								}
								// A pinned record with its file present is skipped, as is any
								// unpinned record not in DOWNLOADED. Only the remaining cases set
								// changedState.
								if (cacheItem.pinned) {
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemFlag(filename, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (fileExists) {
										activity.audioCacheService.setItemFlag(filename, true);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								changedState = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// AsyncTask is used raw, so the flag travels as an Object and is cast back to Boolean
			// in onPostExecute.
			return new Boolean(changedState);
		}


		@Override
		protected final void onCancelled() {
		}


		@Override
		protected final void onPostExecute(Object result) {
			boolean changedState = (Boolean)result;
			// Nothing is redrawn when the task was cancelled or no record changed.
			if (!isCancelled() && changedState) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	/**
	 * Handles replies from the playlist manager service. LOADED and EXPANDED both install the
	 * manager's playlist, reapply the preferred modes, merge it with the player's current track
	 * and rebind the adapter. NOT_LOADED falls back to expanding the bundled playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean connectToService;

			String action = intent.getAction();
			if ("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before playlist is replaced. It compares the player's playlist
				// with the one shown until now, and is true only when the player has none or
				// already holds this one.
				connectToService = (audioService != null) &&
				            ((audioService.getPlaylist() == null) ||
				             audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences, not from the loaded data, so the user's last choice
				// wins over what was stored with the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio476058_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already refers to the loaded playlist here, so the merge compares
					// the player's playlist against the new one.
					mergeServicePlaylist(playlist);
					// Update the adapter
					refreshAdapter();
					// Update the playlist mode indicator icon
					updateShuffleIcon(getShuffleMode());
					// Update the repeat mode indicator icon
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again straight away. The EXPANDED branch skips
					// this because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (connectToService) {
						audioService.setPlaylist(playlist);
						// startIndex is reset to 0 each time the player receives a playlist from
						// this screen. The track to play is passed separately as TRACK_INDEX.
						audioService.startIndex = 0;
					}
					// After the refresh, the blinker restarts if the player is paused on this
					// playlist, matching onServiceConnected.
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist() &&
						        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was accepted, so it is rebuilt from the resource arrays. That
				// answer returns as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				connectToService = (audioService != null) &&
				            ((audioService.getPlaylist() == null) ||
				             audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio476058_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					// Update the adapter
					refreshAdapter();
					// Update the playlist mode indicator icon
					updateShuffleIcon(getShuffleMode());
					// Update the repeat mode indicator icon
					updateRepeatIcon(getRepeatMode());
					if (connectToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner started by expandPlaylist is hidden whether or not a playlist came
				// back.
				hideRefreshSpinner();
			} else if ("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error changes the UI, by hiding the spinner. Load and save
				// errors leave the screen as it is.
				String statusName = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ringerSet = false;
			if ("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
				ringerSet = true;
			} else if ("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR".equals(action)) {
				ringerSet = false;
			}
		}
	}

	/**
	 * Create a meaningful description of the specified AudioItem.
	 * @param item The item that is primarily referred to.
	 * @return The description of the item.
	 */
	private String buildShareText(AudioItem item) {

		// The result starts empty, so a null item yields an empty string.
		String title = "";
		if (item != null) {
			title = item.title;
			if ((title != null) && (title.length() > 0)) {
				title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Metadata goes in parentheses after the title, in the order album, artist, year,
				// separated by commas. For example, title Intro, album Live and artist Band give
				// "Intro (Live, Band)".
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder(title).append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ").append(artist);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else {
						sb.append(year);
					}
					sb.append(')');
					title = sb.toString();
				}
				// Remote tracks get their URI appended after a space, so the shared text carries
				// the source.
				String url = null;
				if (item.isRemote()) {
					url = String.valueOf(item.uri);
				}
				if (url != null) {
					if (title.length() > 0) {
						title += " ";
					}
					title += url;
				}
			} else {
				// An item without a title is described by its URI alone, which may leave the text
				// empty.
				title = "";
				String source = item.uri;
				if ((source != null) && (source.length() > 0)) {
					title = item.uri;
				}
			}
		}
		// An empty description returns "" instead of a wrapped empty string. Callers test for that
		// and fall back to the app name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}


	private static boolean trackingEnabled = true;

	/**
	 * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Returns "audio_event", built by lowercasing the literal on each call.
	 */
	private static String getEventName() {

		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Track index of the item that the user wants to save with permission.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * The reason a storage permission request is pending, if value is not -1.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Starts or resumes a ringtone, notification or alarm save (type 1, 2 or 3) for trackIndex once
	 * storage write permission is held. The type also serves as the permission request code, which
	 * onRequestPermissionsResult maps back. Both pending fields return to -1 when the flow ends or
	 * is declined.
	 */
	private void saveWithPermission(int type, int trackIndex) {

		// The pending fields are set first because the rationale dialog and
		// onRequestPermissionsResult both read them after this method returns.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
		                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		    PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the request waits for the user. OK requests the
				// permission with pendingPermissionType as the request code. Cancel, another
				// button or dismissing the dialog clears the pending save.
				showConfirmDialog(
				        getString(R.string.file_save_permission_request),
				        new DialogInterface.OnClickListener() {

					        @Override
					        public final void onClick(DialogInterface dialog, int which) {
						        switch (which) {
							        case DialogInterface.BUTTON_POSITIVE:
								        // Show the permission request dialog
								        ActivityCompat.requestPermissions(Audio476058.this,
								                                          new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                          pendingPermissionType);
								        break;
							        case DialogInterface.BUTTON_NEGATIVE:
								        pendingPermissionType = -1;
								        pendingPermissionTrack = -1;
								        break;
							        default:
								        pendingPermissionType = -1;
								        pendingPermissionTrack = -1;
								        break;
						        }
					        }
				        },
				        new DialogInterface.OnCancelListener() {

					        @Override
					        public final void onCancel(DialogInterface dialog) {
						        pendingPermissionType = -1;
						        pendingPermissionTrack = -1;
					        }
				        });
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
				                                  new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value saves
				// nothing but still clears the pending state below.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Last toolbar background color from onToolbarSwatchReady. It is also painted onto the
	 * controls bar.
	 */
	private int toolbarColor;

	/**
	 * The text last passed to setTrackTitle. It is compared with the no_track string to decide
	 * whether a real title is showing, and it survives recreation through onSaveInstanceState.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. It stays null until binding completes,
	 * which is why player calls are guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound = false;
	/**
	 * Set when the cache service connects. While it is null, the download and delete actions send
	 * intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created at the start of onCreate, before onStart registers the receivers on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Asks the playlist manager to load the saved JSON playlist and passes the allowed age as an
	 * extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {

		Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.action.LOAD", null, this,
		                           Audio476058_PlaylistManager.class);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476058_playlist.json");
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Sequential mode is drawn with the dimmer accentTint and shuffle with the full tintColor, so
	 * the icon's brightness shows the mode. The drawable itself is only reset for sequential and
	 * unknown modes.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both this playlist and the player's playlist, stores it under
	 * PLAYLIST_MODE and optionally toasts. Turning shuffle on always reshuffles this playlist. The
	 * player's playlist is reshuffled only when its items differ from this one's.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if ((audioPlaylist != null)) {
			audioPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !audioPlaylist.hasSameItems(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OFF is drawn dim with accentTint. ONE_TRACK switches to the repeat-one drawable, and both
	 * active modes use tintColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {

		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the player and to this playlist, redraws the icon and stores it under
	 * REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeat, String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(newRepeat);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeat;
		}
		updateRepeatIcon(newRepeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newRepeat.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument. The
	 * cancel listener covers dismissal by back press or outside touch.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(Audio476058.this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, clickListener)
		        .setNegativeButton(android.R.string.cancel, clickListener)
		        .setOnCancelListener(cancelListener)
		        .create()
		        .show();
	}

	private void updatePlayPauseButtons(boolean playing) {

		// Pause is shown only when playing is true and the player holds this playlist. Playback of
		// another playlist still shows play here.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Track whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * reopens the loading step for it.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	volatile String lastHtml;
	/**
	 * The running info fetch. It is cancelled by the loading dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private Playlist playlist;

	/**
	 * True when html is non-null and differs from lastHtml. onPrepareDialog uses it to decide
	 * whether a live stream's info must be fetched.
	 */
	private boolean hasNewHtml(String html) {

		return (html != null && !html.equals(lastHtml));
	}

	/**
	 * Runs when a fetch finishes and posts the dialog work to the handler. It clears the task and
	 * pending item first, then fills the trackInfo fields that onPrepareDialog reads, and finally
	 * replaces the loading dialog with the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					removeDialog(DialogId_GetTrackInfo);

					String shoutcastInfo;

					// Stream info, when present and not the empty instance, puts its song title
					// below the track title after a blank line. It also builds a status block of
					// listener counts and bitrate. Otherwise only the track title is used.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
						                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
						                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
						                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
						                getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts scrolled to the top. onSaveInstanceState records the
					// real offset across recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogId_ShowTrackInfo);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The display rotation read in onCreate.
	 */
	private int rotation = -1;

	@Override
	public String[] getParentClassNamesArray() {

		// Class names of the screens treated as parents, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {

		return false;
	}


	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}


	@Override
	public void onBackPressed() {

		super.onBackPressed();
		return;
	}


	/**
	 * Mode preferences live in a file shared by name. The list position uses getPreferences, a
	 * separate per-activity file.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.brineria.mobilelegendsringtone.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preferences always supply a name, defaulting to OFF, and valueOf throws rather than
	 * returning null. The fallbacks below therefore only run when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Track to start playing automatically, taken from the launching intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's state
	 * and current index. refreshAdapter scrolls back to listIndex. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaylistPosition() {

		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstCompletelyVisibleItem);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The shared test used by the receivers, buttons and UI refresh. It is false until the player
	 * binds, and false when the player holds a different playlist.
	 */
	private boolean isPlayingThisPlaylist() {

		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public void onClick(View v) {
		if (null == v)
			return;
		Intent intent;
		int viewId = v.getId();
		// Play hands this playlist to the player and starts at the playlist's current index, or at
		// 0 when there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(),
				                    null,
				                    this,
				                    audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (viewId == R.id.prev) {
			// When the player holds this playlist, prev and next are sent to it. Otherwise they
			// only move this playlist's current index and redraw, so the next play starts from
			// there.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two modes as read from preferences and toasts the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (viewId == R.id.indicator_repeat) {
			// Toggle
			String toastText;
			// Each press steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF, with a toast for each.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					toastText = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
					break;
				case ONE_TRACK:
					toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
					break;
				case ALL_TRACKS:
					toastText = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastText);
					break;
				default:
					break;
			}
			return;
		}
	}

	private boolean shareEnabled = true;
	/**
	 * Read in onCreateOptionsMenu to show the share action or remove it.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * The visibility applied on the next blinker tick. It flips after every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted from showTrackInfo and onPrepareDialog run on
	 * the thread that owns the views.
	 */
	private final Handler handler = new Handler();

	/**
	 * True while a non-configuration instance is being retained.
	 */
	private boolean retainingInstance = false;

	/**
	 * True if the playlist can be expanded by the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start playback from track 0 once both player and playlist exist. onCreate clears
	 * it, and refreshAdapter or onServiceConnected consumes it.
	 */
	private boolean autoPlayPending;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder activityBinder = (ServiceBinder)binder;
			// The service object is read from the binder's serviceReference. The null checks below
			// allow for get() returning null.
			audioService = (AudioService)activityBinder.serviceReference.get();
			serviceBound = true;

			// Refresh the play/paused buttons
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist() &&
				        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// A player with no playlist, or an empty one, adopts this playlist. A player already
			// holding the same playlist keeps its instance, which this screen and the adapter then
			// adopt so both share one current index. A player holding a different playlist keeps
			// it.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePending(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setResumePending(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				// Auto-play from the launching intent takes priority over a pending play from track 0.
				// Each runs once, then is cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are redrawn once the player can be reached, using the modes stored in
			// preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}


		@Override
		public final void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is switched to a shared cache file and then asked to load this
	 * screen's cache file if it needs to.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder activityBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)activityBinder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadIfNeeded("Audio476058_cache.dat");
		}


		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheServiceBound = false;
			// The listener is dropped with the connection.
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. stopBlink stops the
	 * ticks and forces the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player while it plays and reposts itself every second. It stops rescheduling as
	 * soon as the player is not playing. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Continue after one second for current time while playing
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returning from the write-settings screen. If the permission is now held, the stored save
	 * resumes through saveWithPermission, which may still ask for storage permission. Otherwise
	 * the pending save is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					saveWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the permission counts as granted.
	 */
	private boolean canWriteSettings() {

		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Called when ads have loaded and initialized.
	 */
	@Override
	public void onDelayedAdLoad() {

		// Loads the content ad into its layout once ads are initialized.
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected void onDestroy() {

		// Stops any info fetch and forgets the pending item before the activity goes away. The
		// player reference is dropped too.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	protected void onPause() {

		super.onPause();
		// The list position is saved on every pause, so it survives leaving the screen.
		savePlaylistPosition();
		retainingInstance = false;
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that an instance is being retained. onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True if the refresh spinner should be shown once the refresh menu item exists.
	 */
	private boolean progressRunning;

	/**
	 * True if the refresh action is shown in the menu.
	 */
	private boolean refreshNeeded;

	/**
	 * The refresh MenuItem, null when the refresh action is not shown.
	 */
	private MenuItem refreshMenuItem;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// Stores the info dialog's state, including the loading item and the scroll offset read
		// from the live view. onCreate and onPrepareDialog use it to reopen the dialog where it
		// was.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.brineria.mobilelegendsringtone.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Receivers are created lazily and set to null in onStop, so each start registers a fresh
		// set exactly once.
		if (audioServiceReceiver == null) {
			// Get AudioService broadcasts so UI can respond
			IntentFilter broadcastFilter = new IntentFilter("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}
		// Refreshes before the player binds, which shows the idle state until onServiceConnected
		// refreshes again.
		refreshPlaybackUi();
	}


	@Override
	protected void onStop() {

		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving. Afterwards
		// the sync task, the player binding and all three receivers are released.
		if (playlistExpandable &&
		        !Audio476058_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These cached views are looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Sets the activity layout.
	 */
	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}


	/**
	 * Filled from AppInfo in onCreate while still -1. It is passed to AppInfo.getAppName when
	 * share text falls back to the app name.
	 */
	int accentColor = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Full tint for controls and text. applyTintColor replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Dimmer tint for inactive mode icons. applyTintColor derives it from tintColor.
	 */
	private int accentTint = 0xDFFFFFFF;
	/**
	 * serviceBound is set once the player connects. serviceBinding marks a bindService call that
	 * onStop has not yet undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/*
	 * Reuses a single toast so that a new message replaces the one shown.
	 */
	private void showToast(String toastText) {

		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Shows the total time of the current track.
	 */
	private TextView totalTimeView;

	/**
	 * The label view is looked up on first use and reused afterwards.
	 */
	private void setTotalTime(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * The RecyclerView that contains the playlist to display.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Manages the RecyclerView scroll positions.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Rebuilds the transport bar from the player. When the player holds this playlist, the seek
	 * bar is enabled and, if a track is loaded, sized to its duration and set to its position.
	 * Otherwise every control returns to the idle state and the title shows no_track.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the player only when none is shown yet or the
					// placeholder is showing, so text set by a broadcast is kept.
					if ((trackTitleView == null) ||
					        (statusText == null) ||
					        statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						// Use current position
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						// Use zero
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows 0:00 as the total time.
					seekPosition = audioService.getDuration();
					if (seekPosition != -1) {
						setTotalTime(TimeFormat.format(seekPosition));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Continue after one second for current time while playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the player only when it holds this playlist, but the time label
				// follows the drag either way. Progress set from code is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

	/**
	 * Shows the current playback position.
	 */
	private TextView currentTimeView;

	private void setCurrentTime(String currentTimeText) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up by setCurrentTime. After that it stops
	 * the blinker and leaves the label visible.
	 */
	private void stopBlink() {

		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The playlist reaches the manager through the static setLoadedPlaylist slot. The intent only
	 * names the target file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.action.SAVE", null, this,
		                           Audio476058_PlaylistManager.class);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476058_playlist.json");
		Audio476058_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private AudioCacheListener cacheListener;

	/**
	 * Asks the playlist manager to expand the bundled playlist.
	 */
	private void expandPlaylist() {

		// Builds a playlist from the bundled path, the current modes and this class name as id,
		// and hands it over through setLoadedPlaylist. It sends the resource array IDs for files,
		// titles, descriptions and types, and asks for a save once expansion finishes.
		Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476058.PlaylistManager.action.EXPAND", null,
		                           getApplicationContext(), Audio476058_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio476058/playlist_906517_495624_476058";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist playlistToExpand = builder.build();
		Audio476058_PlaylistManager.setLoadedPlaylist(playlistToExpand);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476058_track_files);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476058_track_titles);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476058_track_descriptions);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476058_track_types);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476058_playlist.json");
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner waits for the menu item if the menu does not exist yet.
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist. It then
	 * restores the saved scroll row and handles any auto-play request. Nothing happens before
	 * onCreate has set recyclerView.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			                                            R.layout.audio_list_row_audio476058));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int firstCompletelyVisibleItem = 0;
		if (prefs != null) {
			firstCompletelyVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstCompletelyVisibleItem);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				// Auto-play starts only when the player is stopped, or paused on another playlist,
				// so it does not take over a player already busy with this list. The request is
				// cleared either way.
				if (autoPlayTrack >= 0) {
					boolean servicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
					        (audioService.isPaused() && !servicePlayingList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean servicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
					        (audioService.isPaused() && !servicePlayingList)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * The TextView in the toolbar to update with the current track title.
	 */
	private TextView trackTitleView;

	private void setTrackTitle(String titleText) {

		// statusText is updated even when the view is missing, so later placeholder checks and
		// onSaveInstanceState see the intended title.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Sets the current index, then starts the player on this playlist at that index. Nothing
	 * reaches the player when the adapter has no item at the index or the player is not bound.
	 */
	private void playTrack(int trackIndex) {
		// Update the playlist instance
		int destTrackIndex = trackIndex;
		if (playlist != null) {
			playlist.setCurrentIndex(destTrackIndex);
		}
		// Update the audio service
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setResumePending(false);
				Intent intent = new Intent(audioService.getPlayAction(),
				                           null,
				                           this,
				                           audioService.getClass());
				intent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", destTrackIndex);
				startService(intent);
				// The title view is looked up again on the next setTrackTitle.
				trackTitleView = null;
				// Without a binding, the player is bound with the same play intent and
				// onServiceConnected refreshes the UI. Otherwise the UI refreshes now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Opens the system write-settings screen after the user confirms. The result returns to
	 * onActivityResult with REQUEST_CODE_SETTINGS_PERMISSION and resumes the pending save there.
	 */
	private void requestSettingsPermission(final int type, final int trackIndex) {

		// The pending save is recorded before the dialog opens, so onActivityResult can resume it
		// later.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(
		        getString(R.string.write_settings_permission_request),
		        new DialogInterface.OnClickListener() {

			        @Override
			        public final void onClick(DialogInterface dialog, int which) {
				        switch (which) {
					        case DialogInterface.BUTTON_POSITIVE:
						        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        // The package URI opens the write-settings page for this app
						        // rather than a general list.
						        intent.setData(Uri.parse("package:com.brineria.mobilelegendsringtone"));
						        startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
						        break;
					        case DialogInterface.BUTTON_NEGATIVE:
						        pendingPermissionType = -1;
						        pendingPermissionTrack = -1;
						        break;
					        default:
						        pendingPermissionType = -1;
						        pendingPermissionTrack = -1;
						        break;
				        }
			        }
		        },
		        new DialogInterface.OnCancelListener() {

			        @Override
			        public final void onCancel(DialogInterface dialog) {
				        pendingPermissionType = -1;
				        pendingPermissionTrack = -1;
			        }
		        });
	}

	/**
	 * Request code for the write-settings screen, checked in onActivityResult. It differs from the
	 * storage request codes 1 to 3.
	 */
	static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

	/**
	 * Dialog ID for the track info dialog built in onCreateDialog.
	 */
	static final int DialogId_ShowTrackInfo = 2;

	/**
	 * Dialog ID for the indeterminate loading dialog. Preparing it starts the info fetch.
	 */
	static final int DialogId_GetTrackInfo = 3;

	/**
	 * These flags gate both the context-menu entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// The request code is the save type from saveWithPermission. A grant saves
		// pendingPermissionTrack as that sound type, and a denial saves nothing. The pending state
		// is cleared after every result, including codes passed to super.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode,
				                                 permissions,
				                                 grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			// Cancelling the loading dialog cancels a running fetch and removes the dialog, so the
			// next request builds a new one.
			case Audio476058.DialogId_GetTrackInfo: {
				ProgressDialog dialog = new ProgressDialog(Audio476058.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DialogId_GetTrackInfo);
						}
					}
				});
				return dialog;
			}
			// The info view is inflated each time the dialog is created and kept, so
			// onPrepareDialog and onSaveInstanceState can reach its views. OK or cancel clears
			// showingTrackInfo.
			case Audio476058.DialogId_ShowTrackInfo: {
				LayoutInflater layoutInflater = LayoutInflater.from(Audio476058.this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Audio476058.this)
				        .setTitle(R.string.track_info_dialog_title)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialogInterface, int which) {

						        showingTrackInfo = false;
					        }
				        })
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {

					        @Override
					        public void onCancel(DialogInterface dialogInterface) {

						        showingTrackInfo = false;
					        }
				        })
				        .create();
			}
			default: {
				return super.onCreateDialog(dialogId);
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as a toolbar action when visible and removed otherwise.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts here, using the remembered progressRunning flag.
		if (refreshNeeded) {
			// Keep the menu item for the duration
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeOffItem = subMenu.findItem(R.id.shuffle_mode_off);
				MenuItem modeOnItem = subMenu.findItem(R.id.shuffle_mode_on);
				MenuItem selectedItem = modeOnItem;
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						selectedItem = modeOffItem;
						break;
					case SHUFFLE:
						selectedItem = modeOnItem;
						break;
					default:
						break;
				}
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeOff = subMenu.findItem(R.id.repeat_mode_off);
				MenuItem modeSingle = subMenu.findItem(R.id.repeat_mode_single);
				MenuItem modeAll = subMenu.findItem(R.id.repeat_mode_all);
				MenuItem selectedItem = modeOff;
				switch (getRepeatMode()) {
					case OFF:
						selectedItem = modeOff;
						break;
					case ONE_TRACK:
						selectedItem = modeSingle;
						break;
					case ALL_TRACKS:
						selectedItem = modeAll;
						break;
					default:
						break;
				}
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Items that leave handled false, including both shuffle items, are also offered to super,
		// whose result becomes the return value.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The list position is saved before re-expanding, so refreshAdapter scrolls back to it
			// when the expansion arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// With a loaded track in the player, the text uses its now-playing text plus the URI
			// for remote tracks. Otherwise the playlist's current item is described by
			// buildShareText. An empty result falls back to the listening_to string with the app
			// name.
			case R.id.share:
				String shareText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && (title.length() > 0) &&
					        !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (track.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += String.valueOf(track.uri);
						}
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						// Create a meaningful description of the item.
						shareText = buildShareText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
					                      AppInfo.getAppName(Audio476058.this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	private void showRefreshSpinner() {

		// Before the menu item exists, progressRunning remembers the request and
		// onCreateOptionsMenu starts the spinner later.
		boolean menuItemReady = (refreshMenuItem != null);
		if (menuItemReady) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressRunning = !menuItemReady;
	}

	private void hideRefreshSpinner() {

		// Also clears any remembered request, so a menu built later shows no spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Called when a track is clicked.
	 *
	 * @param index The index of the item that was clicked.
	 */
	@Override
	public void onTrackSelected(int index) {

		// Negative indexes are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when an item is long clicked.
	 *
	 * @param menu  The ContextMenu.
	 * @param index The index of the item that was long clicked.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {

		// The group ID names the action and the item ID carries the track index, which
		// onContextItemSelected decodes. Group 6 is info, 1 ringtone, 2 notification, 3 alarm and
		// 4 share. Ringtone is offered only on devices with phone service.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0,
					         R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneService()) {
						menu.add(1, index, 0,
						         R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, index, 0,
					         R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0,
					         R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, index, 0,
					         R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// An item ID of -1 carries no track index and goes to super.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(menuItem);

		int type = menuItem.getGroupId();
		switch (type) {
			// Stores the track and opens the loading dialog. onPrepareDialog then starts the
			// fetch.
			case 6: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						track.type.isLiveStream();
						pendingTrackItem = track;
						showDialog(DialogId_GetTrackInfo);
					}
				}
				return true;
			}
			// Without write-settings permission the user is first sent to grant it, and the save
			// resumes from onActivityResult. With it, storage permission is checked next.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, trackIndex);
					} else {
						requestSettingsPermission(1, trackIndex);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, trackIndex);
					} else {
						requestSettingsPermission(2, trackIndex);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, trackIndex);
					} else {
						requestSettingsPermission(3, trackIndex);
					}
					return true;
				}
				break;
			}
			// An item without a description falls back to the app name. A missing item or playlist
			// shows an error toast, and the case then breaks out as handled.
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					// Create a meaningful description of the item.
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String shareText = buildShareText(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
								                      AppInfo.getAppName(Audio476058.this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Queues a download of a non-live downloadable track, passing a pending play intent
			// and a pending playlist-load intent with it. Each PendingIntent takes its request
			// code from IdGenerator, so they do not replace one another.
			case 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (track.isDownloadable()) {
							if (!track.type.isLiveStream()) {
								int notificationId = IdGenerator.next();

								Playlist currentPlaylist = playlist;
								String trackTitle = track.title;
								Intent playIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.PLAY",
								                               null,
								                               this,
								                               AudioService.class);
								playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
									playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX",
								                    Audio476058_PlaylistManager.getActionPrefix());
								if ((trackTitle != null) && !trackTitle.isEmpty()) {
									playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TITLE", trackTitle);
								}
								Intent loadIntent = Audio476058_PlaylistManager.createLoadIntent(this,
								                                                                 "Audio476058_playlist.json");
								playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT",
								                    PendingIntent.getService(this,
								                                             IdGenerator.next(),
								                                             loadIntent,
								                                             0));
								PendingIntent playPendingIntent = PendingIntent.getService(this,
								                                                           notificationId,
								                                                           playIntent,
								                                                           0);
								// With the cache service bound, the download goes straight to it.
								// Otherwise an AUTOPLAY download intent starts the service.
								if (playPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(track.uri,
										                           false,
										                           true,
										                           playPendingIntent);
									} else {
										Intent cacheIntent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
										                                null,
										                                getApplicationContext(),
										                                AudioCacheService.class);
										cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", track.uri);
										cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(cacheIntent);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									               Toast.LENGTH_LONG).show();
									return true;
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
						}
					}
				}
				break;
			}
			// Plain download of a non-live downloadable track, with autoplay off when sent as an
			// intent.
			case 12: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (track.isDownloadable()) {
							if (!track.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri);
								} else {
									Intent cacheIntent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
									                                null,
									                                getApplicationContext(),
									                                AudioCacheService.class);
									cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
								return true;
							}
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service. Without it the case does
			// nothing.
			case 13: {
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
							return true;
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the player holds this playlist and the chosen track is
			// its current one.
			case 16: {
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setResumePending(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
				}
				break;
			}
			case 17: {
				if (audioService != null) {
					if (playlist != null) {
						boolean servicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (servicePlayingList) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setResumePending(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
				}
				break;
			}
			// When the track is the player's current one, the player also seeks to 0. In both
			// paths the cache record's saved progress is zeroed. The menu reports the item as
			// handled only after a redraw.
			case 18: {
				// Reset the playback position of the track
				if (audioService != null) {
					if (playlist != null) {
						boolean reset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE intent when unbound.
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(track.uri);
							return true;
						} else {
							Intent cacheIntent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DELETE",
							                                null,
							                                getApplicationContext(),
							                                AudioCacheService.class);
							cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", track.uri);
							startService(cacheIntent);
							return true;
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Cases that break out without acting still report the item as handled.
		return true;
	}

	private boolean hasPhoneService() {

		// A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE means none.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) ||
		        (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Keeps the service's current track when the loaded playlist replaces the one it plays.
	 */
	private void mergeServicePlaylist(Playlist loadedPlaylist) {

		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the two playlists differ but are the same playlist, the player's current
				// track is carried over. It is found by identity, then by URI, whenever the
				// player's index does not point at the player's current item.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the player's index is 4 but item 4 is not its current item,
					// that current item is looked up in loadedPlaylist. If it sits at 2, index 2
					// becomes current there.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loadedPlaylist.indexOf(current);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes over the player's playback state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// When the player has no playlist, it simply receives the new one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that the device has phone service. Only then
	 * does SetRingtoneService receive the item, folder and type. Each failure shows its own toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {

		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						               Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
		               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
		               Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Applies the toolbar tint to the playback controls; -1 derives it from the toolbar theme.
	 */
	private void applyTintColor(int color) {

		// With -1 and no toolbar theme, tintColor keeps its previous value.
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.themeFor(this, themeId));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		// accentTint starts equal to tintColor and is replaced by the theme's inactive color when
		// a toolbar theme exists.
		accentTint = tintColor;
		int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentTint = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, themeId), tintColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(tintColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(tintColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Wires the controls and the list, restores dialog and title state, then obtains the
		// playlist. Expandable playlists are loaded through the manager, and fixed ones are built
		// from resource arrays right here.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio476058_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved loading item also counts as restoring, so the saved playlist is loaded with
			// a 0 age.
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is consumed by refreshAdapter or onServiceConnected, whichever first
			// finds both player and playlist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio476058_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio476058_track_types,
			                                           R.array.Audio476058_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Accept a saved playlist up to a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio476058/playlist_906517_495624_476058";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio476058_track_files,
				                                                                 R.array.Audio476058_track_titles,
				                                                                 R.array.Audio476058_track_descriptions,
				                                                                 R.array.Audio476058_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is loading, nothing new is requested. A fresh start recomputes
			// expandability, while a recreated one keeps the restored flags.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio476058_track_types,
				                                                           R.array.Audio476058_track_files);
			}
			if (Audio476058_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		applyTintColor(-1);
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields and hides the heading,
	 * divider and text of any empty one. For the loading dialog, starts the fetch that suits the
	 * track, and every fetch reports back through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {

		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DialogId_ShowTrackInfo) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows track_has_no_title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					                  : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (dialogId == DialogId_GetTrackInfo) {
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// A live stream whose URI matches lastHtml skips the fetch and shows the
					// dialog without stream info.
					if (hasNewHtml(track.uri)) {
						pendingTrackItem = track;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio476058MetadataCallback(this, track));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {track.uri});
						return;
					}
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}
				pendingTrackItem = track;
				TrackInfoCallback infoCallback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				};
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					trackInfoTask = assetTask;
					try {
						String source = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths get the playlist folder prefixed when one is set. For
						// example, folder a and file b.mp3 give a/b.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DialogId_GetTrackInfo);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] {track.uri});
				return;
			}
			// With no pending track, a toast runnable is posted instead of a fetch.
			if (handler != null) {
				handler.post(new Audio476058ToastRunnable(this));
			}
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// For expandable playlists the manager's last status decides. EXPANDED re-runs expansion,
		// and SAVED reloads the saved file with a one-day age limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio476058_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

		// A background of -1 leaves the controls bar alone. The text color then goes to
		// applyTintColor, where -1 means take it from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio476058_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}
}
