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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity for audio playlists.
 */
public class Audio476060 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * Dialog ids for showDialog and onCreateDialog; the progress dialog DIALOG_GETTING_TRACK_INFO
	 * starts the fetch in onPrepareDialog, and showTrackInfo later swaps it for DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean mForceLinkedForAnalytics = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static ParentChecker sParentHelper = new ParentChecker();

	/**
	 * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
	 */
	private int mToolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved across
	 * configuration changes and compared with the no_track string to decide whether the title may
	 * be replaced.
	 */
	private String mStatusText;

	/**
	 * Set from the binder in mPlayerConnection and cleared in onDestroy; nearly every playback
	 * action checks it for null before sending an intent.
	 */
	private AudioService mAudioService;
	private AudioServiceReceiver mServiceReceiver;
	private boolean mCacheBound;
	/**
	 * When this is null, the cache actions in onContextItemSelected fall back to starting
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService mCacheService;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask mCacheSyncTask;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View mTrackInfoView;

	/**
	 * Text shown by the track info dialog, filled by fillTrackInfo and saved to and restored from
	 * the instance state so an open dialog survives rotation; a null or empty field hides its row
	 * in onPrepareDialog.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose details are being fetched: set before the progress dialog is shown, read in
	 * onPrepareDialog, and cleared when the result arrives or the dialog is cancelled; it is also
	 * saved so a fetch can restart after rotation.
	 */
	AudioItem mGettingTrackInfoItem;
	/**
	 * Running fetch task, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask mTrackInfoTask;
	/**
	 * Stream URL for which hasNewHtml returns false, so onPrepareDialog shows empty stream info
	 * for it instead of fetching again; saved under the "LastBad7Html" key and, being volatile,
	 * any write to it is visible to every thread.
	 */
	volatile String mLastBadHtml;

	/**
	 * True when the playlist comes from the PlaylistManager service (load or expand) rather than
	 * straight from resource arrays; it decides whether onStop saves the playlist and whether
	 * onRestart reloads it.
	 */
	private boolean mPlaylistIsExpandable;
	// If set to true, the first track is played once the playlist and the service are ready.
	private boolean mPendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean mRetainingConfig;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	/**
	 * Refresh menu item whose action view is expanded to show progress; null until the options
	 * menu exists and whenever the refresh action is removed.
	 */
	private MenuItem mRefreshItem;
	/**
	 * Records a showRefreshing call made before mRefreshItem existed, so onCreateOptionsMenu can
	 * start the progress once the item is available.
	 */
	private boolean mProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across configuration changes.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * True while the track info dialog should be open; both of its dismiss paths clear it, and it
	 * is saved so the dialog can be restored.
	 */
	boolean mShowingTrackInfo;

	/**
	 * This activity's playlist; after onServiceConnected or syncServicePlaylist it may be the very
	 * object the service uses, so changes to its current index or modes also affect playback.
	 */
	private Playlist mPlaylist;
	private AudioCacheListener mCacheListener;

	// Member fields related to the music controls:
	private SeekBar mSeekBar;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private TextView mTrackTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and it is passed to
	 * AppInfo.getAppName for the share fallback text.
	 */
	int mAccentColor = -1;
	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) and track position kept while a
	 * permission dialog or the settings screen is open; every path that ends the flow resets both
	 * to -1.
	 */
	private int mPendingRingtoneType = -1;
	private int mPendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	private Toast mToast = null;
	/**
	 * Placeholder tints replaced by applyToolbarTheme: the active colour is used for play, pause,
	 * prev, next, title and times, the inactive one for shuffle and repeat when their mode is off.
	 */
	private int mActiveTintColor = 0xdfffffff;
	private int mInactiveTintColor = 0xdfffffff;
	/**
	 * mServiceBound becomes true only when the connection arrives, while mServiceBindRequested is
	 * set as soon as bindService is called, so onStart never binds twice and onStop unbinds even
	 * if the connection has not arrived yet.
	 */
	private boolean mServiceBound = false;
	private boolean mServiceBindRequested = false;
	/**
	 * Feature switches: each one gates both its context menu entry in onCreateTrackMenu and the
	 * matching action in onContextItemSelected; shareMenuEnabled controls the options menu share
	 * item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase: when true the next blinker tick shows the current time view, otherwise it hides
	 * it.
	 */
	private boolean mBlinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
	 * fetch error paths use it to touch dialogs and toasts there.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int mLastRotation = -1;

	// If non-negative, play the specified item on the list when the Audio Service binds:
	private int mAutoPlayTrack = -1;

	/**
	 * On connection, reconciles the two playlists: if the service already holds a non-empty list
	 * that is the same playlist, the activity adopts the service's object so both share current
	 * index and state; if the service's list is null or empty, it is handed mPlaylist; if it holds
	 * a different playlist, both are left alone.
	 */
	private ServiceConnection mPlayerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName aName, IBinder aService) {
			// The binder's reference may yield null, which is why every later use here tests
			// mAudioService first.
			mAudioService = (AudioService) ((ServiceBinder) aService).serviceReference.get();
			mServiceBound = true;
			updatePlaybackUi();
			// A paused track of this playlist resumes blinking after the activity returns to the
			// foreground.
			if (mAudioService != null && isPlayingCurrentPlaylist()
					&& mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (mPlaylist != null && mAudioService != null) {
				Playlist serviceList = mAudioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (mPlaylist.isSamePlaylist(serviceList)) {
						// Use the playlist from the service:
						mPlaylist = serviceList;
						mAudioService.startIndex = 0;
						mAudioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Give the current playlist to the service:
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					mAudioService.setResumePending(false);
				}
				// An explicit track from the launching intent takes precedence over a pending
				// start at track 0; both flags are cleared so the track starts only once.
				if (mAutoPlayTrack >= 0) {
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mPendingAutoPlay = false;
				} else if (mPendingAutoPlay) {
					playTrack(0);
					mPendingAutoPlay = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName aName) {
			// Only the flag is cleared; mAudioService keeps its old reference until onDestroy.
			mServiceBound = false;
		}
	};

	/**
	 * On connection the cache service is switched to "audio_cache.dat" first and only then asked
	 * to load "Audio476060_cache.dat" if needed, in that order.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName aName, IBinder aService) {
			mCacheService = (AudioCacheService) ((ServiceBinder) aService).serviceReference.get();
			mCacheBound = true;
			mCacheService.switchFile("audio_cache.dat");
			mCacheService.loadIfNeeded("Audio476060_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName aName) {
			mCacheBound = false;
			// Also drops the cache listener, since it belonged to the lost connection.
			mCacheListener = null;
		}
	};

	// Toggles the visibility of the current time view while playback is paused:
	private Blinker mBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (mCurrentTimeView != null) {
				if (mBlinkVisible) {
					mCurrentTimeView.setVisibility(View.VISIBLE);
				} else {
					mCurrentTimeView.setVisibility(View.INVISIBLE);
				}
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/**
	 * A Runnable object that updates the seek bar position asynchronously
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// A position of -1 means the service has no position, and the time is shown as 0:00;
			// the runnable reposts itself each second only while the service is playing, so any
			// pause or stop ends the loop until updatePlaybackUi posts it again.
			if (mAudioService != null) {
				if (mSeekBar != null) {
					int seekPos = mAudioService.getPosition();
					if (seekPos != -1) {
						mSeekBar.setProgress(seekPos);
						setCurrentTime(TimeFormat.format(seekPos));
					} else {
						mSeekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (mAudioService.isPlaying()) {
						// Schedule again this runnable in 1 second to refresh the seek bar's progress
						mSeekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title, then artist, album and year in parentheses
	 * joined by ", " for the ones present, then the uri if the item is remote; with no title the
	 * uri alone is used. Example: title "Intro", artist "Band", album "Live", no year gives "Intro
	 * (Band, Live)", wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem aItem) {
		String retval = "";
		if (aItem != null) {
			String title = aItem.title;
			if (title != null && title.length() > 0) {
				String artist = aItem.artist;
				String album = aItem.album;
				String year = aItem.year;
				String desc;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The branches below keep the parentheses free of leading commas: a year alone
				// gives "Intro (1)" style text, not "Intro (, 1)".
				if (hasArtist || hasAlbum || hasYear) {
					desc = title + " (";
					if (hasArtist) {
						desc = desc + artist;
						if (hasAlbum) {
							desc = desc + ", " + album;
						}
						if (hasYear) {
							desc = desc + ", " + year;
						}
					} else if (hasAlbum) {
						desc = desc + album;
						if (hasYear) {
							desc = desc + ", " + year;
						}
					} else if (hasYear) {
						desc = desc + year;
					}
					desc = desc + ")";
				} else {
					desc = title;
				}
				// The title is non-empty on this path, so desc is never empty here and a space
				// always separates it from the uri.
				if (aItem.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += aItem.uri;
				}
				retval = desc;
			} else {
				String file = aItem.uri;
				if (file != null && file.length() > 0) {
					retval = aItem.uri;
				}
			}
		}
		// An item with neither title nor uri yields "" rather than a wrapped empty string, so
		// callers can detect it and substitute the app name.
		return retval.length() > 0 ? getString(R.string.listening_to, retval) : "";
	}

	/**
	 * Second step of the ringtone flow. Without WRITE_EXTERNAL_STORAGE it either explains first in
	 * a confirm dialog or asks directly, using the request type (1, 2 or 3) as the permission
	 * request code so onRequestPermissionsResult can tell the types apart; with the permission it
	 * starts the work at once and clears the pending values.
	 */
	private void setRingtoneWithPermission(final int aType, final int aTrackIndex) {
		mPendingRingtoneType = aType;
		mPendingTrackIndex = aTrackIndex;
		boolean allowed;
		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		allowed = (ContextCompat.checkSelfPermission(this, perm)
				== PackageManager.PERMISSION_GRANTED);
		if (!allowed) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending type is the same as aType here and becomes
										// the request code read back in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio476060.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPendingRingtoneType);
										break;
									default:
										// Any button other than OK abandons the request, so
										// nothing stays pending.
										mPendingRingtoneType = -1;
										mPendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingRingtoneType = -1;
								mPendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						aType);
			}
		} else {
			// Map the request type to the ringtone type used by SetRingtoneService:
			switch (aType) {
				case 1:
					startSetRingtone(aTrackIndex, 1);
					break;
				case 2:
					startSetRingtone(aTrackIndex, 2);
					break;
				// Request type 3 (alarm) becomes SetRingtoneService type 4, which is also the
				// alarm case in getTypeLabel; types 1 and 2 pass through unchanged.
				case 3:
					startSetRingtone(aTrackIndex, 4);
					break;
				default:
					break;
			}
			mPendingRingtoneType = -1;
			mPendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved "Audio476060_playlist.json" with the
	 * given maximum age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
	 * playlist from resources instead.
	 */
	private void requestPlaylistLoad(long aMaxAgeMillisecs) {
		Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.action.LOAD", null,
				this, Audio476060_PlaylistManager.class);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476060_playlist.json");
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for an item. For a stream with info, the title becomes the item
	 * title, two line separators and the current song title, and the stream block lists status,
	 * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
	 * year are always cleared, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem aItem, ShoutcastInfo aInfo) {
		String shoutcast;
		// The comparison with ShoutcastInfo.empty() is by reference, so only the object that
		// empty() returns counts as no info here.
		if (aInfo != null && aInfo != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (aInfo.getSongTitle().length() > 0) {
				mTrackInfoTitle = aItem.title + separator + separator + aInfo.getSongTitle();
			} else {
				mTrackInfoTitle = aItem.title;
			}
			// Any non-zero status is shown as online.
			shoutcast = getString(aInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) +
					separator + getString(R.string.metadata_current_listeners,
					aInfo.currentListeners, aInfo.uniqueListeners) +
					separator + getString(R.string.metadata_peak_listeners,
					aInfo.peakListeners) +
					separator + getString(R.string.metadata_max_listeners,
					aInfo.maxListeners) +
					separator + getString(R.string.metadata_bitrate,
					aInfo.bitrate);
		} else {
			mTrackInfoTitle = aItem.title;
			shoutcast = "";
		}
		mTrackInfoShoutcast = shoutcast;
		// Hide unused fields from the view:
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = aItem.description;
	}

	/**
	 * Clears the task and pending item at once, then on the main thread removes the progress
	 * dialog and fills the fields before showDialog, because onPrepareDialog reads those fields
	 * when the info dialog is shown; the scroll position is reset to the top for a new item.
	 */
	void showTrackInfo(final AudioItem aItem, final ShoutcastInfo aInfo) {
		mTrackInfoTask = null;
		mGettingTrackInfoItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(aItem, aInfo);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(aItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL uses the inactive tint and SHUFFLE the active tint; an unknown mode applies the
	 * inactive tint and returns before the shared setColorFilter below.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode aMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = mInactiveTintColor;
			switch (aMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = mInactiveTintColor;
					break;
				case SHUFFLE:
					color = mActiveTintColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(mInactiveTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it when turned on, and to the
	 * service's playlist; the service list is shuffled only when it does not hold the same items
	 * as mPlaylist, which was just shuffled. The mode is then shown, saved under "PLAYLIST_MODE"
	 * with a synchronous commit, and announced if a message was given; the options menu passes
	 * null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode aMode, String aMessage) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = aMode;
			if (aMode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}
		Playlist otherPlaylist = null;
		if (mAudioService != null) {
			otherPlaylist = mAudioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = aMode;
			if (aMode == Playlist.ShuffleMode.SHUFFLE) {
				if (mPlaylist == null || !otherPlaylist.hasSameItems(mPlaylist)) {
					otherPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(aMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", aMode.name());
				editor.commit();
			}
		}
		if (aMessage != null && aMessage.length() > 0) {
			showToast(aMessage);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both with the active tint applied by the shared setColorFilter
	 * below.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode aMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color = mInactiveTintColor;
			switch (aMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = mInactiveTintColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = mActiveTintColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = mActiveTintColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(mInactiveTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and to the activity's playlist as a
	 * field, then the indicator is updated and the mode saved under "REPEAT_MODE"; getRepeatMode
	 * reads it back from there.
	 */
	private void setRepeatMode(Playlist.RepeatMode aMode, String aMessage) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(aMode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = aMode;
		}
		updateRepeatIndicator(aMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", aMode.name());
				editor.commit();
			}
		}
		if (aMessage != null && aMessage.length() > 0) {
			showToast(aMessage);
		}
	}

	/**
	 * Both buttons share aListener, so it must tell them apart by the which argument;
	 * aCancelListener covers dismissal by back or touching outside, which calls neither button.
	 */
	private void showConfirmDialog(String aMessage,
								   DialogInterface.OnClickListener
										   aListener, DialogInterface.OnCancelListener aCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(aMessage).
				setPositiveButton(android.R.string.ok, aListener).
				setNegativeButton(android.R.string.cancel, aListener).
				setOnCancelListener(aCancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The pause button is shown only when the service is playing this activity's playlist; in
	 * every other case the play button is shown, so exactly one of the two is visible once both
	 * are found.
	 */
	private void updatePlayPauseButtons(boolean aPlaying) {
		boolean visible = (aPlaying && isPlayingCurrentPlaylist());
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (visible) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (visible) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * cache service's path for the name on disk.
	 */
	private boolean isCachedFilePresent(String aFileName) {
		return mCacheService != null && aFileName != null && aFileName.length() > 0
				&& new File(mCacheService.getCachedPath(aFileName)).exists();
	}

	/**
	 * True for any non-null URL other than mLastBadHtml; null always gives false.
	 */
	private boolean hasNewHtml(String aUrl) {
		boolean result = false;
		if (aUrl != null && !aUrl.equals(mLastBadHtml)) {
			result = true;
		}
		return result;
	}

	/**
	 * Requests the WRITE_SETTINGS permission through the system settings screen.
	 *
	 * @param aType The type of ringtone we are trying to set.
	 */
	private void requestWriteSettingsPermission(final int aType, int aIndex) {
		mPendingRingtoneType = aType;
		mPendingTrackIndex = aIndex;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brineria.mobilelegendsringtone"));
								// Request code 50 is the one onActivityResult watches for; on
								// return it rechecks canWriteSettings and resumes with the stored
								// pending type and index.
								startActivityForResult(intent, 50);
								break;
							default:
								mPendingRingtoneType = -1;
								mPendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingRingtoneType = -1;
						mPendingTrackIndex = -1;
					}
				});
	}

	// Makes the service use the given playlist, keeping the service's current track if it is the same list.
	private void syncServicePlaylist(Playlist aPlaylist) {
		// Callers have already assigned aPlaylist to mPlaylist. If the service's list neither
		// matches it nor is the same playlist, the method returns without handing it over, so the
		// service keeps playing its own list. Otherwise the playing track's position is carried
		// over: the service's current index if its item is the service's current item, else a
		// search of the new list by item and then by uri. Example: a track at index 3 in the old
		// list that sits at index 5 in the new one makes 5 the new current index.
		if (mAudioService != null && aPlaylist != null) {
			Playlist other = mAudioService.getPlaylist();
			if (other != null) {
				Playlist.checkConsistency();
				if (!other.matches(mPlaylist)) {
					if (!other.isSamePlaylist(aPlaylist)) {
						return;
					}
					int position = other.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(other.getItem(position), mAudioService.getCurrentItem())) {
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null) {
							position = aPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = aPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (aPlaylist.isValidIndex(position)) {
						// Restore the old current index value to preserve the playing track, if any:
						aPlaylist.setCurrentIndex(position);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				aPlaylist.playbackState = mAudioService.getPlaybackState();
			}
			mAudioService.setPlaylist(aPlaylist);
			mAudioService.startIndex = 0;
		}
	}

	/**
	 * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
	 * queuing behind it; null or empty messages are ignored.
	 */
	private void showToast(String aMessage) {
		if (aMessage != null && aMessage.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(aMessage);
				mToast.show();
			}
		}
	}

	/**
	 * Called with -1 from onCreate, which takes the active tint from the toolbar theme's
	 * foreground colour, and with the swatch foreground colour from onToolbarSwatchReady; note
	 * that opaque white has the int value -1 too and so also falls back to the theme. The inactive
	 * tint is derived from the theme and the active tint, or equals the active tint when the theme
	 * attribute is missing.
	 */
	private void applyToolbarTheme(int aColor) {
		if (aColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				mActiveTintColor = ThemeUtils.getForegroundColor(ThemeUtils.themeFor(this, toolbarTheme));
			}
		} else {
			mActiveTintColor = aColor;
		}
		mInactiveTintColor = mActiveTintColor;
		int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			mInactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, toolbarTheme), mActiveTintColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(mActiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(mActiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(mActiveTintColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(mActiveTintColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(mActiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(mActiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateModeIndicators later applies the
		// active tint when their mode is on.
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(mInactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(mInactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		timeTextView = (TextView) findViewById(R.id.time_total);
		if (timeTextView != null) {
			timeTextView.setTextColor(mActiveTintColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone (type 1) is not being set
	 * on a device without a phone; each failure shows a toast and returns. On success it sends the
	 * item, playlist folder and type to SetRingtoneService.
	 */
	private void startSetRingtone(int aTrackIndex, int aType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (mPlaylist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = null;
			if (mPlaylist.isValidIndex(aTrackIndex)) {
				item = mPlaylist.getItem(aTrackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String typeLabel = getTypeLabel(aType);
					String msg = getString(R.string.unable_to_set_live_stream, typeLabel);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasCellularPhone() && aType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
				intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", aType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getTypeLabel(aType);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String aTime) {
		if (mTotalTimeView == null) {
			mTotalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(aTime);
		}
	}

	/**
	 * Selects the track with the given index and asks the Audio Service to play it.
	 */
	private void playTrack(int aTrackIndex) {
		AudioItem item = null;
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(aTrackIndex);
		}
		// The item is taken from the adapter rather than the playlist, so nothing is played while
		// the list has no adapter.
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(aTrackIndex);
		}
		if (item != null) {
			if (mAudioService != null) {
				// The service gets this playlist before the play intent, so the track index in the
				// intent refers to this list.
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.startIndex = 0;
				mAudioService.setResumePending(false);
				Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", aTrackIndex);
				startService(intent);
				// Clearing the cached title view makes updatePlaybackUi treat the title as stale
				// and replace it with the new now-playing text.
				mTrackTitleView = null;
				// When the service is not bound yet, the UI is refreshed by onServiceConnected
				// instead.
				if (!mServiceBound) {
					mServiceBindRequested = true;
					bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTime(String aTime) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(aTime);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the SetRingtoneService types 1, 2 and 4 and throws for anything else, so
	 * callers must translate request type 3 to 4 first.
	 */
	private String getTypeLabel(int aType) {
		String result;
		switch (aType) {
			case 1:
				result = getString(R.string.ringtone);
				break;
			case 2:
				result = getString(R.string.notification_sound);
				break;
			case 4:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + aType);
		}
		return result;
	}

	private void setTrackTitle(String aTitle) {
		mStatusText = aTitle;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(aTitle);
		}
	}

	/**
	 * Rebuilds the playlist from resources in the PlaylistManager service: a builder with the
	 * path, saved modes and this class's name as id is handed over through the manager's static
	 * setCurrentPlaylist, and the intent carries the resource array ids for files, titles,
	 * descriptions and track types. Progress is shown until the PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio476060_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio476060/playlist_906517_495624_476060";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio476060_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio476060_track_files);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio476060_track_titles);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio476060_track_descriptions);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio476060_track_types);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476060_playlist.json");
		// Let the PlaylistManager save the playlist after expanding it.
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in mPlaylist, then scrolls to the
	 * position saved by savePlaylistPosition. Auto-play runs only when the service is bound and
	 * either stopped or paused on another playlist; an explicit track wins over track 0. With no
	 * service yet, the pending values are left for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (mRecyclerView == null) {
			return;
		}
		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					mPlaylist, R.layout.audio_list_row_audio476060));
		} else {
			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		// getPreferences is this activity's own file, separate from the named file used by
		// getPrefs for the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(listIndex);
			}
		}
		if (mPlaylist != null && mAudioService != null) {
			if (mAutoPlayTrack >= 0) {
				boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() ||
						(mAudioService.isPaused() && !samePlaylist)) {
					playTrack(mAutoPlayTrack);
				}
				// The explicit track is cleared even when nothing was started, so it can fire at
				// most once.
				mAutoPlayTrack = -1;
			} else {
				if (!mPendingAutoPlay) {
					return;
				}
				boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() ||
						(mAudioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			mPendingAutoPlay = false;
		}
	}

	/**
	 * Named preferences file that stores "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getPrefs() {
		return (getSharedPreferences("com.brineria.mobilelegendsringtone.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException if
	 * the stored name matches no RepeatMode constant. The fallback chain below runs only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (repeatMode == null) {
			if (mPlaylist != null) {
				repeatMode = mPlaylist.repeatMode;
			} else if (mAudioService != null) {
				repeatMode = mAudioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the
	 * key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (shuffleMode == null) {
			if (mPlaylist != null) {
				shuffleMode = mPlaylist.shuffleMode;
			} else if (mAudioService != null) {
				shuffleMode = mAudioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (nothing fully visible) stored as 0,
	 * plus the playlist's playback state and current index; called from onPause and before a
	 * refresh.
	 */
	private void savePlaylistPosition() {
		if (mLayoutManager != null) {
			int firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisible);
					if (mPlaylist != null) {
						ed.putString("playerState", mPlaylist.playbackState.name());
						ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist is the same
	 * playlist as this activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (mAudioService != null &&
				mPlaylist != null) {
			Playlist other = mAudioService.getPlaylist();
			result = mPlaylist.isSamePlaylist(other);
		}
		return result;
	}

	/**
	 * Below API 23 no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A device with no TelephonyManager is treated as having a phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view to show progress, or marks it pending until
	 * onCreateOptionsMenu supplies the item.
	 */
	private void showRefreshing() {
		boolean pending;
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
			pending = false;
		} else {
			// Start the progress once the refresh action is available:
			pending = true;
		}
		mProgressPending = pending;
	}

	private void resetSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideRefreshing() {
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
		}
		mProgressPending = false;
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears it. While the service
	 * plays this playlist, the bar is enabled with the duration as its maximum, the position and
	 * times are shown, the progress runnable is started if playing, and a listener is installed.
	 * Otherwise the controls are reset to an empty, disabled state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mAudioService != null && isPlayingCurrentPlaylist()) {
				mSeekBar.setEnabled(true);
				if (mAudioService.hasTrack()) {
					mSeekBar.setMax(mAudioService.getDuration());
					// The title is replaced only when the view is not cached, no status has been
					// set, or it still shows no_track, so a stopped-state blank or error text is
					// not overwritten.
					if (mTrackTitleView == null || mStatusText == null ||
							mStatusText.equals(getString(R.string.no_track))) {
						setTrackTitle(mAudioService.getNowPlayingText());
					}
					int seekPos = mAudioService.getPosition();
					String currentTime;
					if (seekPos != -1) {
						mSeekBar.setProgress(seekPos);
						currentTime = TimeFormat.format(seekPos);
					} else {
						mSeekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = mAudioService.getDuration();
					// A duration of -1 means unknown and is shown as 0:00.
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					}
				} else {
					mSeekBar.setProgress(0);
				}
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar aBar, int aProgress, boolean fromUser) {
						// Only user drags are forwarded, and only while the service still plays
						// this playlist; otherwise just the time label follows the thumb.
						if (fromUser && mAudioService != null) {
							if (isPlayingCurrentPlaylist()) {
								mAudioService.seekTo(aProgress);
							}
							setCurrentTime(TimeFormat.format(aProgress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar aBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar aBar) {
					}
				});
				updatePlayPauseButtons(mAudioService.isPlaying());
				return;
			}
			// Make sure the control is not enabled:
			mSeekBar.setEnabled(false);
			mSeekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands mPlaylist to the manager through its static setCurrentPlaylist and starts a SAVE to
	 * the same JSON file that requestPlaylistLoad reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.action.SAVE", null,
				this, Audio476060_PlaylistManager.class);
		intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476060_playlist.json");
		Audio476060_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	private void startBlinking() {
		if (mBlinker != null) {
			mBlinker.start();
		}
	}

	/**
	 * Does nothing until the current time view has been found; when it stops it also makes the
	 * view visible, since the blinker may have left it hidden.
	 */
	private void stopBlinking() {
		if (mBlinker != null && mCurrentTimeView != null) {
			mBlinker.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onTrackSelected(int aPosition) {
		// Negative positions are ignored.
		if (aPosition < 0) {
			return;
		}
		playTrack(aPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as its group id and the track position as its item id, which
	 * onContextItemSelected decodes; the info entry (group 6) is added only when the item exists,
	 * and the ringtone entry only on devices with a phone.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu aMenu, int aPosition) {
		if (mPlaylist != null && mPlaylist.isValidIndex(aPosition)) {
			AudioItem item = mPlaylist.getItem(aPosition);
			if (item != null) {
				aMenu.setHeaderTitle(item.title);
				aMenu.add(6, aPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasCellularPhone()) {
					aMenu.add(1, aPosition, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				aMenu.add(2, aPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				aMenu.add(3, aPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				aMenu.add(4, aPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476060_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the WRITE_SETTINGS screen opened by requestWriteSettingsPermission; when the
		// permission is now granted and a request is pending, the flow continues with the storage
		// check, otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (mPendingRingtoneType != -1 && mPendingTrackIndex != -1) {
					setRingtoneWithPermission(mPendingRingtoneType, mPendingTrackIndex);
				}
			} else {
				mPendingRingtoneType = -1;
				mPendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play re-sends the playlist and plays its current index (0 without a playlist). Prev and next
	 * go to the service when it plays this playlist; otherwise they only move the playlist's
	 * current index and redraw the list without starting playback. Shuffle toggles, and repeat
	 * cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each with a toast.
	 */
	@Override
	public void onClick(View aView) {
		if (aView != null) {
			final int id = aView.getId();
			if (id == R.id.play) {
				if (mAudioService != null) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					intent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX",
							mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					Intent intent = new Intent(mAudioService.getPauseAction(), null,
							this, mAudioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					Intent intent = new Intent(mAudioService.getStopAction(), null,
							this, mAudioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(mAudioService.getPreviousAction(), null,
							this, mAudioService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					// Update the view:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(mAudioService.getNextAction(), null,
							this, mAudioService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					// Update the view:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean handled = false;
		// The item id is the track position set in onCreateTrackMenu; the group id selects the
		// action.
		final int position = aItem.getItemId();
		if (position != -1) {
			final int menuGroup = aItem.getGroupId();
			switch (menuGroup) {
				// Groups 1 to 3 go straight to the storage step when WRITE_SETTINGS is already
				// allowed and to the settings screen first otherwise; the event counts as handled
				// even when the feature is switched off, so super never sees it.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;

				// Shares the track description as plain text, falling back to the app name when
				// describeItem gives an empty string.
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						AudioItem shareItem = null;
						if (mPlaylist != null) {
							shareItem = mPlaylist.getItem(position);
							if (shareItem != null) {
								String message = describeItem(shareItem);
								// describeItem gives "" for an item with neither title nor uri.
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppInfo.getAppName(this, mAccentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;

				// The fetch is not started here: storing the item and showing the progress dialog
				// leads onPrepareDialog to pick a fetcher for it.
				case 6:
					if (mPlaylist != null) {
						AudioItem item = mPlaylist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							// The task is started from onPrepareDialog() of the progress dialog:
							mGettingTrackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;

				// Downloads the track and plays it once cached: the play intent carries the track
				// index, player type, playlist id, manager action prefix, title, and a
				// PendingIntent that reloads the saved playlist. The two PendingIntents get
				// separate request codes from IdGenerator so they stay distinct. Without a bound
				// cache service, AudioCacheService is started with the DOWNLOAD action and the
				// autoplay extras instead.
				case 11:
					if (mPlaylist != null) {
						AudioItem item = mPlaylist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							final int requestCode = IdGenerator.next();
							Playlist playlist = mPlaylist;
							String title = item.title;
							Intent playIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX",
									Audio476060_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TITLE", title);
							}
							Intent loadIntent = Audio476060_PlaylistManager.createLoadIntent(this,
									"Audio476060_playlist.json");
							playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent cachedIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (cachedIntent != null) {
								// Download the track and play it once it is cached:
								if (mCacheService != null) {
									mCacheService.download(item.uri, false, true, cachedIntent);
								} else {
									Intent startCacheService = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									startCacheService.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item.uri);
									startCacheService.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", true);
									startCacheService.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT",
											cachedIntent);
									startService(startCacheService);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;

				// Download only, with autoplay off; live streams and items that are not
				// downloadable are skipped.
				case 12:
					if (mPlaylist != null) {
						AudioItem item = mPlaylist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (mCacheService != null) {
								mCacheService.startDownload(item.uri);
							} else {
								Intent intent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item.uri);
								intent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (mPlaylist != null && mCacheService != null) {
						AudioItem item = mPlaylist.getItem(position);
						if (item != null) {
							mCacheService.cancelDownload(item.uri);
						}
					}
					handled = true;
					break;

				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				case 16:
					if (mAudioService != null && mPlaylist != null
							&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
						mAudioService.startIndex = 0;
						mAudioService.setResumePending(false);
						Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				case 17:
					if (mAudioService != null && mPlaylist != null
							&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
						mAudioService.startIndex = 0;
						mAudioService.setResumePending(false);
						Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				// Rewind: for the service's current track it seeks to 0 and resets the cached
				// progress; for any other track only the cached progress is reset, which needs the
				// cache service. The list is redrawn only when something changed.
				case 18:
					if (mAudioService != null && mPlaylist != null) {
						boolean changed = false;
						if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
							mAudioService.startIndex = 0;
							mAudioService.setResumePending(false);
							mAudioService.seekTo(0);
							if (mCacheService != null) {
								mCacheService.setItemProgress(mPlaylist.getUri(position), 0);
							}
							changed = true;
						} else if (mCacheService != null) {
							mCacheService.setItemProgress(mPlaylist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							// Also update the UI:
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Deletes the cached copy, directly through the bound cache service or with a
				// DELETE intent otherwise.
				case 19:
					if (mPlaylist != null) {
						AudioItem item = mPlaylist.getItem(position);
						if (item != null) {
							if (mCacheService != null) {
								mCacheService.delete(item.uri);
							} else {
								Intent intent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				default:
					break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(aItem);
		}
		return handled;
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state from the bundle, and reads
	 * the "AutoPlayTrack" extra. If the manager is not already loading, an expandable playlist is
	 * requested from it, while any other is built here from the resource arrays; if it is loading,
	 * the playlist arrives later by broadcast and only the refresh state is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476060_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from the music_controls
			// layout, which onToolbarSwatchReady looks up.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mAccentColor == -1) {
			mAccentColor = AppInfo.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = restoringTrackInfo;
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mGettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running also counts as restoring track info, which changes
			// the maximum age passed to the playlist load.
			if (mGettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			mProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		mPendingAutoPlay = false;
		if (!Audio476060_PlaylistManager.isLoading(this)) {
			mPlaylistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio476060_track_types, R.array.Audio476060_track_files);
			// 86400000 ms is 24 hours; when the info dialog is open or being restored, 0 is passed
			// instead.
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				// Load a previously saved playlist if available:
				requestPlaylistLoad(!mShowingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio476060/playlist_906517_495624_476060";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio476060_track_files,
						R.array.Audio476060_track_titles,
						R.array.Audio476060_track_descriptions,
						R.array.Audio476060_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				mPlaylist = tracksBuilder.build();
				refreshAdapter();
			}
		} else {
			// After a configuration change the expandable and refresh flags come from the bundle,
			// so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio476060_track_types, R.array.Audio476060_track_files);
			}
			if (Audio476060_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Volume changes will affect the music stream, not the ringtone stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			mLastRotation = display.getRotation();
		}
		// Applies the theme's default tints before any toolbar swatch colour arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * Both ways of closing the info dialog clear mShowingTrackInfo so it is not reopened after
	 * rotation. Cancelling the progress dialog cancels the running fetch and clears the pending
	 * item; it does nothing while no task is stored.
	 */
	@Override
	protected Dialog onCreateDialog(int aId) {
		Dialog result = null;
		switch (aId) {
			case (DIALOG_TRACK_INFO):
				LayoutInflater inflater = LayoutInflater.from(this);
				mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(mTrackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mShowingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mShowingTrackInfo = false;
							}
						}
				);
				result = builder.create();
				break;

			case (DIALOG_GETTING_TRACK_INFO):
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mTrackInfoTask != null) {
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mGettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = pd;
				break;

			default:
				result = super.onCreateDialog(aId);
				break;
		}
		return result;
	}

	/**
	 * Share is pinned to the action bar or removed, depending on shareMenuEnabled; refresh is kept
	 * only for expandable playlists, and a progress request made before the menu existed is
	 * replayed now that mRefreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, aMenu);
		if (shareMenuEnabled) {
			MenuItem item = aMenu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			aMenu.removeItem(R.id.share);
		}
		if (mNeedRefreshAction) {
			mRefreshItem = aMenu.findItem(R.id.refresh);
			if (mProgressPending) {
				showRefreshing();
			}
		} else {
			mRefreshItem = null;
			aMenu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, aMenu, false));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops a running fetch so its result does not reach a destroyed activity, and drops the
		// service reference.
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfoItem = null;
		mAudioService = null;
		super.onDestroy();
	}

	/**
	 * goto_current_track always shows the no_current_track toast. Share uses the now-playing text
	 * (unless it is the no_track string) plus the uri of a remote item, then the description of
	 * the playlist's current track, then the app name. The shuffle cases leave handled false, so
	 * super.onOptionsItemSelected also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean handled = false;
		switch (aItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt so refreshAdapter can
				// restore it.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				String shareString = "";
				if ((mAudioService != null) && mAudioService.hasTrack()) {
					String title = mAudioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							shareString = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = mAudioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += currentItem.uri;
					}
				} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					shareString = describeItem(mPlaylist.getCurrentItem());
				}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to,
							AppInfo.getAppName(this, mAccentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (mAudioService != null) {
					Intent stopIntent = new Intent(mAudioService.getStopAction(), null,
							this, mAudioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(aItem)) {
				return (true);
			}
		} else {
			return (true);
		}
		return (false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position on every pause so it survives leaving the screen.
		savePlaylistPosition();
		mRetainingConfig = false;
	}

	/**
	 * For the info dialog, each section (heading, line, text) is shown only when its field is
	 * non-empty, and the title falls back to track_has_no_title. For the progress dialog, the
	 * pending item selects the fetcher: streams with a new URL use MetadataFetchTask, assets use
	 * AssetInfoTask on an opened file descriptor, and everything else uses RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int aId, Dialog aDialog) {
		super.onPrepareDialog(aId, aDialog);
		if (aId == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && mTrackInfoView != null) {
				TextView titleTextView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title;
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
						title = mTrackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}
				View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(mTrackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(mTrackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(mTrackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(mTrackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(mTrackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout; restoring before the text
						// is measured would have nothing to scroll.
						if (scrollView != null) {
							// Restore the saved scroll position:
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (aId == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = mGettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						mGettingTrackInfoItem = item;
						MetadataFetchTask.Callback listener = new Audio476060ShoutcastDialogCallback(this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						mTrackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
						return;
					}
					// A stream whose URL matches mLastBadHtml shows an empty info block instead
					// of being fetched again.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				mGettingTrackInfoItem = item;
				// The fetched TrackInfo is not used: every non-stream item shows its title and
				// description with an empty stream block.
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo aTrackInfo) {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					mTrackInfoTask = assetInfoTask;
					try {
						String url = item.uri;
						String musicDir = mPlaylist != null ? mPlaylist.folder : null;
						String fileName;
						// Asset paths are relative to the playlist folder when one is set; folder
						// "music" with uri "a.mp3" opens "music/a.mp3".
						if (musicDir != null && !"".equals(musicDir)) {
							fileName = musicDir + "/" + url;
						} else {
							fileName = url;
						}
						AssetFileDescriptor fd = getAssets().openFd(fileName);
						assetInfoTask.execute(fd);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						mTrackInfoTask = null;
						mGettingTrackInfoItem = null;
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									String file = item.uri;
									String message = getString(R.string.not_available_for_asset_track, file);
									Toast.makeText(Audio476060.this, message, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				mTrackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(item.uri);
				return;
			}
			// Reached when no item is pending, for example after the fetch state was cleared; the
			// progress dialog is closed with a toast.
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio476060.this,
								R.string.not_available_for_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu) {
		MenuItem item = aMenu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = aMenu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(aMenu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Request codes 1 to 3 come from setRingtoneWithPermission; 3 (alarm) is translated to
		// SetRingtoneService type 4. The pending request is cleared afterwards in every case,
		// including denial and codes passed to super.
		switch (requestCode) {
			case 1:
			case 2:
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					final int type;
					if (requestCode == 1) {
						type = 1;
					} else if (requestCode == 2) {
						type = 2;
					} else {
						type = 4;
					}
					startSetRingtone(mPendingTrackIndex, type);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}
		mPendingRingtoneType = -1;
		mPendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only the PlaylistManager-backed playlist is refreshed on return: EXPANDED status
		// re-expands from resources, SAVED reloads the file with a 24-hour maximum age, and any
		// other status does nothing.
		if (mPlaylistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio476060_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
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
		// Marks that a configuration change is retaining state; onPause clears the mark.
		mRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mGettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", mLastBadHtml);
		// Save details about the dialog's state
		// (to continue showing it if it was open when the orientation changed)
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Save the scroll view's Y position so that the dialog can be restored at the same position:
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mProgressPending);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		outState.putString("StatusText", mStatusText);
	}

	/**
	 * Binds AudioService with the START action unless a bind is already bound or requested, and
	 * registers the three local receivers only if they are null, so a repeated onStart never
	 * registers twice. updatePlaybackUi runs before the connection arrives and shows the disabled
	 * state until onServiceConnected refreshes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mPlayerType = PodcastPreferences.getPlayerType(this);
		if (!mServiceBound && !mServiceBindRequested) {
			mServiceBindRequested = true;
			Intent startIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
			bindService(startIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
		}
		if (mServiceReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.brineria.mobilelegendsringtone.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the broadcast receiver:
			mServiceReceiver = new AudioServiceReceiver();
			if (mServiceReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mServiceReceiver, playerFilter);
			}
		}
		if (mSetRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the broadcast receiver:
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the broadcast receiver:
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then unbinds, unregisters
	 * and nulls the receivers so onStart registers fresh ones. The cached title and seek bar views
	 * are dropped and the refresh progress is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mPlaylistIsExpandable) {
			if (!Audio476060_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		if (mServiceBound || mServiceBindRequested) {
			// bindService was called whenever either flag is set, so unbinding is valid even
			// before the connection arrives.
			unbindService(mPlayerConnection);
			mServiceBound = false;
			mServiceBindRequested = false;
		}
		if (mServiceReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mServiceReceiver);
			mServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		mTrackTitleView = null;
		mSeekBar = null;
		hideRefreshing();
	}

	/**
	 * A background of -1 leaves the controls bar colour unchanged; the foreground colour always
	 * goes to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int aBackgroundColor, int aForegroundColor) {
		if (aBackgroundColor != -1) {
			mToolbarColor = aBackgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(mToolbarColor);
			}
		}
		applyToolbarTheme(aForegroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A BroadcastReceiver instance that receives broadcasts sent by the SetRingtoneService class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent aIntent) {
			String action = aIntent.getAction();
			if ("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * A BroadcastReceiver instance that receives broadcasts sent by the Playlist Manager class.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both install the manager's current playlist with the saved repeat
		 * and shuffle modes, pass it to the service through syncServicePlaylist, and refresh the
		 * list and indicators. NOT_LOADED falls back to expanding from resources, and an ERROR
		 * with ERROR_EXPANDING status hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent aIntent) {
			String action = aIntent.getAction();
			if ("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoRefresh = true;
				// && binds tighter than ||, so autoRefresh is false when there is no service or
				// when the service holds a different playlist; a service with no playlist, or with
				// this same playlist, keeps it true.
				if (mAudioService == null || mAudioService.getPlaylist() != null
						&& !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)) {
					autoRefresh = false;
				}
				// Preserve the repeat and shuffle modes for the loaded playlist:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio476060_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshAdapter();
					updateModeIndicators();
					// A freshly loaded playlist is saved again at once; the expanded case below
					// relies on the save requested by expandPlaylist instead.
					savePlaylist();
					if (autoRefresh) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (mAudioService != null && isPlayingCurrentPlaylist()
							&& mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoRefresh = true;
				if (mAudioService == null || mAudioService.getPlaylist() != null
						&& !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)) {
					autoRefresh = false;
				}
				// Preserve the repeat and shuffle modes for the expanded playlist:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio476060_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshAdapter();
					updateModeIndicators();
					if (autoRefresh) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
				}
				hideRefreshing();
			} else if ("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brineria.mobilelegendsringtone.Audio476060.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = aIntent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status string that matches no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, but only while the service plays this
	 * activity's playlist; other broadcasts are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent aIntent) {
			String action = aIntent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = aIntent.getStringExtra("com.brineria.mobilelegendsringtone.extra.STATE");
				aIntent.getIntExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				// Preparing shows the pause button with the time reset; Stopped resets the bar,
				// shows play and blanks the title unless it already says no_track; Playing does a
				// full refresh; Paused shows play and starts blinking without resetting the time.
				// The list is redrawn after each state change.
				switch (state) {
					case Preparing:
						if (mAudioService != null) {
							setTrackTitle(mAudioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the track title unless it already shows that there is no track:
						if (mStatusText != null &&
								!mStatusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Start blinking the current time text view but do not reset it:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = aIntent.getIntExtra("com.brineria.mobilelegendsringtone.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(seekPos);
					setCurrentTime(TimeFormat.format(seekPos));
				}
			} else if ("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = aIntent.getStringExtra("com.brineria.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; non-empty text is blanked while the
				// service is stopped, unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (mAudioService != null &&
						mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& mStatusText != null
						&& !mStatusText.equals(getString(R.string.no_track))) {
					// When playback has stopped, show a blank track title:
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brineria.mobilelegendsringtone.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String message = aIntent.getStringExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the player is doing; activity must be assigned before execute, since
	 * doInBackground reads it without a check. It returns whether any record changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio476060 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = activity.mPlaylist;
			boolean reorder = false;
			if (playlist != null && activity.mCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.mAudioService != null) {
					boolean playing = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
					AudioItem currentItem;
					if (playing) {
						currentItem = activity.mAudioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					// Make sure the cache status is in sync with what is cached on disk and what is playing:
					int total = activity.mPlaylist.size();
					// Loops stop early once the task is cancelled.
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentIsNowPlaying = item.isSameAs(currentItem);
							if (activity.mCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.mCacheService.getItem(url);
								// A record is kept only while caching is enabled and its file
								// exists: failing that, a pinned record gets setItemFlag false,
								// and a DOWNLOADED unpinned one gets setItemFlag true if its file
								// is present or state NONE otherwise.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.mCacheService.setItemFlag(url, false);
										reorder = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.mCacheService.setItemFlag(url, true);
									} else {
										activity.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									reorder = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued downloadable items that are not
								// live streams start downloading; items still marked PLAYING or
								// STREAMING that are no longer the service's current track become
								// STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.mCacheService.startDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!playing || !currentIsNowPlaying)) {
									// Set the status of cached tracks that stopped playing in the background:
									activity.mCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									reorder = true;
								}
							}
							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if (playing && currentIsNowPlaying) {
								if (activity.mAudioService.isPlaying()) {
									if (activity.mAudioService.isStreaming()) {
										activity.mCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.mCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									reorder = true;
								} else if (activity.mAudioService.isPaused()) {
									activity.mCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									reorder = true;
								}
							}
						}
					}
				} else {
					// Without a bound AudioService only the disk checks run, with the same pinned
					// and DOWNLOADED rules as above.
					int total = activity.mPlaylist.size();
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.mCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.mCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.mCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.mCacheService.setItemFlag(url, true);
									} else {
										activity.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								reorder = true;
							}
						}
					}
				}
			} else if (activity.mPlaylist != null) {
				AudioCacheService cacheService = activity.mCacheService;
			}
			return new Boolean(reorder);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object aReorder) {
			Boolean reorder = (Boolean) aReorder;
			// Update the list view if the cache data changed and the task was not cancelled:
			if (!isCancelled() && reorder && activity.mRecyclerView != null) {
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
