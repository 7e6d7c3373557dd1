/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService, and offers
 * per-track actions: set as ringtone, notification or alarm sound, share, show track info, and
 * manage cached downloads. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved through the Audio476089_PlaylistManager service, whose
 * broadcasts PlaylistManagerReceiver applies. onStart binds the audio service and registers three
 * local broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them. The player controls and AudioServiceReceiver check isCurrentPlaylistPlaying, so playback
 * of another playlist does not drive this screen. Shuffle and repeat modes are persisted in shared
 * preferences and read back through getPlaylistMode and getRepeatMode before any playlist or
 * service value.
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

public class Audio476089 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextListener
{
	private static boolean trackingEnabled = true;
	/**
	 * Lowercases "Audio" and appends "_event", so every call returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Last toolbar swatch colour used as the music controls background; onToolbarSwatchReady sets
	 * it only when the swatch is not -1.
	 */
	private int toolbarSwatch;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Text last passed to setTitleText, including the empty string. It is saved across recreation
	 * and compared with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Obtained once in onCreate and used to register the receivers in onStart and unregister them
	 * in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered. onStart creates
	 * and registers it only when null, and onStop unregisters it and sets it back to null, so
	 * repeated onStart calls do not register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop when set; a running CacheSyncTask checks isCancelled between
	 * playlist items.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
	 * TRACK_INFO_PROGRESS_DIALOG starts the info fetch and TRACK_INFO_DIALOG shows its result.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Keys for the state written in onSaveInstanceState and read back in onCreate; a key must
	 * match on both sides or the value comes back as its default.
	 */
	private static final String BUNDLE_PENDING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Resolved in onCreate and passed to AppInfo.getAppName when share text falls back to the app
	 * name.
	 */
	int accentColor = -1;
	/**
	 * True when the track list comes through Audio476089_PlaylistManager rather than directly from
	 * resource arrays. It gates saving in onStop and reloading in onRestart, and it survives
	 * recreation through the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 be played once both the service and a playlist are present;
	 * onServiceConnected and refreshAdapter clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * The refresh item from the options menu. It is null before the menu exists or when the item
	 * was removed because needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers that the refresh progress should be showing. showRefreshAction leaves it true only
	 * when refreshMenuItem is still null, so onCreateOptionsMenu expands the action once the item
	 * exists.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and restored
	 * from the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * Content of the track info dialog, kept in fields so onPrepareDialog can refill the view and
	 * so it can be saved and restored across recreation. showingTrackInfo turns false when the
	 * dialog is dismissed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll of the dialog's description. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it with a posted scrollTo; trackScrollReset sets it to 0 for each
	 * newly shown track.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated anew each time onCreateDialog builds TRACK_INFO_DIALOG. Until then it is null and
	 * onPrepareDialog fills nothing.
	 */
	private View trackInfoView;

	/**
	 * A stream uri compared by isDifferentFromLastBad: when a live stream's uri equals it,
	 * onPrepareDialog skips the metadata fetch and shows the dialog without listener data.
	 * Declared volatile so a write from any thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable so a recreated activity
	 * restores the fetch, and it is cleared by showTrackInfo or on failure.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioCacheListener pendingServiceCall;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Carry a pending set-as-sound request across the permission dialogs and the settings screen.
	 * The code is 1 for ringtone, 2 for notification and 3 for alarm, and the index is a playlist
	 * position. -1 in either means nothing is pending; the dialogs, onActivityResult and
	 * onRequestPermissionsResult reset both when the request ends or is declined.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Keys in the getAudioPrefs file under which the shuffle and repeat modes are stored as enum
	 * names.
	 */
	private static final String PERSIST_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PERSIST_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * File names handed to the playlist manager and the cache service. PLAYLIST_FILENAME is shared
	 * by the load, save and expand requests so they all address the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio476089_playlist.json";
	private static final String CACHE_FILENAME = "Audio476089_cache.dat";

	/**
	 * Created on the first showToast and reused afterwards, so each new message replaces the text
	 * of the same Toast.
	 */
	private Toast toast = null;
	/**
	 * Tints for the player controls. Both start as the same translucent white, and
	 * applyThemeColors replaces them from the toolbar theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBindRequested is set before the connection arrives, so onStart does not bind again
	 * while it waits. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Switches for the context menu actions; onCreateTrackMenu offers an action, and
	 * onContextItemSelected performs it, only while its switch is true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether the share item is pinned to the action bar or removed from the options menu.
	 */
	private boolean shareOptionVisible = true;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
	 * played once when the service and the playlist are both ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Next visibility for the blinking time text: true makes the text visible on the next tick.
	 */
	private boolean textBlinkState = false;
	/**
	 * Bound to the thread that creates the activity, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; the null checks below cover the case
			// where it yields nothing.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Draws the player state right away, so the seek bar and title match the service
			// before any broadcast arrives.
			refreshPlayerUi();

			// A service paused on this screen's playlist restarts the blinking of the elapsed
			// time, which is how the paused state is shown.
			if (audioService != null)
				if (isCurrentPlaylistPlaying())
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						if (blinkHelper != null)
							blinkHelper.start();

			// Reconciles the playlists. A service with no tracks receives this screen's list. A
			// service holding the same playlist becomes the source, and the activity and adapter
			// adopt its instance so both share one current index. A service holding some other
			// playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist s = audioService.getPlaylist();
				if (s == null || s.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePending(false);
				}
				else
				{
					if (playlist.isSamePlaylist(s))
					{
						playlist = s;
						audioService.startIndex = 0;
						audioService.setResumePending(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(s);
					}
				}
				// An explicit track from the intent takes precedence over the generic pending
				// flag; both are cleared so autoplay fires once per request.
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

			// Indicators are redrawn from the persisted modes, which getPlaylistMode and
			// getRepeatMode prefer over any playlist or service value.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			// Each time the cache service connects, it is first pointed at a fixed cache file name
			// and then asked to load CACHE_FILENAME if it is not loaded yet, in that order.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadIfNeeded(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Any queued call for the cache service is dropped along with the connection.
			pendingServiceCall = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, using textBlinkState as the
	 * next value. stopBlink halts it and sets the view visible, so the text is not left hidden.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
				textBlinkState = !textBlinkState;
			}
		}
	});

	/**
	 * Polls the service position once per second. It reposts itself only while the service reports
	 * playing, so pausing or stopping ends the loop, and nulling seekBar in onStop ends it as
	 * well. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text from an item's tags: the title, then album, artist and year in
	 * parentheses, then the uri for remote items. With title "Song", album "Best", artist "Band"
	 * and no year, the text is "Song (Best, Band)". An item without a title uses its uri alone.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String notice = "";
		if (audioItem != null)
		{
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String extra = "";
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					extra = "(";
					if (hasAlbum)
						extra += album;
					// A comma goes before the artist only when an album precedes it, and before
					// the year when either precedes it, so there is never a leading comma; a year
					// alone appears by itself in the parentheses.
					if (hasArtist)
						extra += (hasAlbum ? ", " : "") + artist;
					if (hasYear)
						extra += (hasAlbum || hasArtist ? ", " : "") + year;
					extra += ")";
				}
				notice = itemTitle + (extra.length() > 0 ? " " + extra : "");
				// Remote items get their uri appended after a space.
				if (audioItem.isRemote())
					notice = (notice.length() > 0 ? notice + " " : notice) + audioItem.uri;
			}
			else if ((itemTitle = audioItem.uri) != null && itemTitle.length() > 0)
			{
				// The condition above reuses itemTitle to hold the uri; the uri is used only when
				// the title is missing or empty.
				notice = audioItem.uri;
			}
		}
		// Without a title or uri the result is empty, so callers fall back to the app name.
		return notice.length() > 0 ? getString(R.string.listening_to, notice) : "";
	}

	/**
	 * Stores the request in permissionRequestCode and pendingItemIndex first, because the
	 * rationale dialog and onRequestPermissionsResult read them later. If storage write permission
	 * is already granted, it sets the sound at once. Otherwise it asks for the permission, passing
	 * the type code as the request code so the result handler can switch on the same 1, 2 or 3.
	 */
	private void startSetRingtone(int ringtoneType, int index)
	{
		permissionRequestCode = ringtoneType;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// showConfirmDialog routes OK and Cancel to this one listener, so anything other
				// than BUTTON_POSITIVE counts as a refusal and drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio476089.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								default:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Maps the menu group code to a RingtoneManager type. A code outside 1 to 3 sets
			// nothing, but the pending state is still cleared below.
			switch (ringtoneType)
			{
				case 1:
				{
					setRingtoneInternal(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneInternal(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneInternal(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Starts the playlist manager service with a LOAD action for PLAYLIST_FILENAME and passes
	 * maxAgeMs under the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the loaded or
	 * not-loaded broadcast that follows.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent loadIntent = new Intent("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.action.LOAD", null, this, Audio476089_PlaylistManager.class);
		loadIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * Fills the info dialog fields for an item and shows TRACK_INFO_DIALOG. The work is posted to
	 * uiHandler, so this may be called from a task callback on another thread. The pending item
	 * and task are cleared first, which marks the fetch as finished.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next request
					// builds a new one through onCreateDialog.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					final String shoutcastText;
					// ShoutcastInfo.empty() is compared by reference as the no-data marker. With
					// data, the title becomes the item title, two line separators and the current
					// song title, for example "Radio", a blank line, then "Tune"; the listener
					// lines are joined with the same separator.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						String nl = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + nl + nl + shoutcastInfo.getSongTitle();
						else
							trackInfoTitle = audioItem.title;

						shoutcastText =
							getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						shoutcastText = "";
					}
					// This path never sets artist, album or year, so those dialog sections stay
					// hidden; the description comes from the playlist item.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackScrollReset();
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog because onPrepareDialog returns
					// early, filling nothing, while it is false.
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
	}


	/**
	 * SEQUENTIAL and any other mode restore the shuffle icon with the inactive tint. SHUFFLE only
	 * retints the icon already shown with the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, redraws the
	 * indicator, persists the mode name, and toasts when a message is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist s = null;
		if (audioService != null)
			s = audioService.getPlaylist();
		if (s != null)
		{
			s.shuffleMode = shuffleMode;
			// The service copy is shuffled only when it does not already hold the same items as
			// the playlist shuffled just above. This covers the case where both fields refer to
			// one shared instance, which would otherwise be shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist == null || !s.hasSameItems(playlist))
					s.shuffle();
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PERSIST_PLAYLIST_MODE, shuffleMode.name());
				// commit updates the stored value synchronously, so getPlaylistMode sees the new
				// mode immediately.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF and any unlisted mode show the plain repeat icon inactive; ONE_TRACK shows the
	 * repeat-one icon active; ALL_TRACKS shows the plain icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and persists
	 * the name, following the same pattern as setPlaylistMode. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PERSIST_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Called whenever a new track is shown, so the description starts at the top instead of at the
	 * previous track's saved offset.
	 */
	void trackScrollReset()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Both buttons share onClickListener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE in
	 * which. Dismissing with back or an outside touch goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service holds this screen's playlist. The buttons are looked up lazily and may be absent
	 * from the layout.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrentPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isCurrentPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isCurrentPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Encodes the action as the menu group id and the playlist position as the item id, and
	 * onContextItemSelected decodes both. Invalid positions add nothing. The ringtone entry also
	 * needs a phone radio, while notification, alarm and share depend only on their switches.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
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
				if (ringtoneEnabled)
					if (hasTelephony())
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns true when uri is non-null and differs from lastBadHtml; a null uri or a match yields
	 * false. With lastBadHtml null, any non-null uri yields true.
	 */
	private boolean isDifferentFromLastBad(String uri)
	{
		if (uri != null)
			if (!uri.equals(lastBadHtml))
				return true;
		return false;
	}

	/**
	 * Used when the app may not modify system settings. After the user confirms, it opens the
	 * system screen for this package with request code 50, and onActivityResult resumes the
	 * request from the saved code and index.
	 */
	private void startWriteSettingsRequest(int ringtoneType, int index)
	{
		permissionRequestCode = ringtoneType;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brineria.mobilelegendsringtone"));
							startActivityForResult(intent, 50);
							break;
						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Below Android M, system settings need no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio476089_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the return from the write-settings screen. If the grant was given and a
	 * request is pending, it continues to the storage permission step in startSetRingtone;
	 * otherwise the pending request is dropped. Other codes go straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && pendingItemIndex != -1)
						startSetRingtone(permissionRequestCode, pendingItemIndex);
				}
				else
				{
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the player controls by view id. Play hands this screen's playlist to the service
	 * and starts the play action at the playlist's current index, or at 0 without a playlist.
	 * Pause and stop forward service actions when a service is bound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// isCurrentPlaylistPlaying implies audioService is non-null, so this dereference
				// is covered. When the service is on another playlist, only the local cursor moves
				// and the list redraws; playback does not start.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
				// new state.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Decodes a context action: the group id selects the action and the item id is the playlist
	 * position. Item id -1 and unknown groups go to the superclass. Every recognised group returns
	 * true, even when its guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			// set for the actions that are reported as an analytics event
			boolean trackEvent = false;
			switch (item.getGroupId())
			{
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound. The
				// system-settings grant is checked first; without it, the settings request runs
				// and later resumes through onActivityResult.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							startSetRingtone(1, index);
						else
							startWriteSettingsRequest(1, index);
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							startSetRingtone(2, index);
						else
							startWriteSettingsRequest(2, index);
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							startSetRingtone(3, index);
						else
							startWriteSettingsRequest(3, index);
					}
					break;
				// Share sends plain text built by describeTrack, falling back to the app name.
				// When the playlist or the item is missing, a toast reports it and no share
				// activity starts.
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String msg = describeTrack(audioItem);
								if (msg.length() == 0)
									msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15:
				{
					playTrack(index);
					trackEvent = true;
					break;
				}
				// Storing pendingItem before showDialog lets onPrepareDialog for the progress
				// dialog pick up the item and start the matching fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				// Downloads a downloadable, non-stream item without autoplay. It calls the cache
				// service directly when bound, and otherwise sends a DOWNLOAD intent that starts
				// the service.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri);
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
				// Download then play. A PendingIntent for AudioService's PLAY action carries the
				// index, playlist id, manager prefix, optional title and a nested PendingIntent
				// that reloads the playlist, and the cache service receives it for autoplay. Each
				// PendingIntent gets a fresh IdGenerator request code, because PendingIntents
				// whose intents match and whose request codes are equal are treated as one.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								int requestCode = IdGenerator.next();
								Playlist localPlaylist = playlist;
								String itemTitle = audioItem.title;
								Intent localPlayIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.PLAY", null, this, AudioService.class);
								localPlayIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", index);
								localPlayIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
								if (localPlaylist != null)
									localPlayIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_ID", localPlaylist.id);
								localPlayIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio476089_PlaylistManager.getActionPrefix());
								if (itemTitle != null && !itemTitle.isEmpty())
									localPlayIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TITLE", itemTitle);
								Intent loadIntent = Audio476089_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								localPlayIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, localPlayIntent, 0);
								if (playPendingIntent != null)
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
									}
									else
									{
										Intent intent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", true);
										intent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(intent);
									}
								}
								else
								{
									// Without a PendingIntent the failure is toasted and the event
									// flag is not set.
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								trackEvent = true;
							}
						}
					}
					break;
				// A download is cancelled only through a bound cache service; this action has no
				// intent fallback.
				case 13:
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				// Pause (16) and stop (17) act only when the position is the current track of the
				// playlist the service holds; any other item is ignored.
				case 16:
				{
					boolean same = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playable = same && playlist.isCurrentIndex(index);
					if (playable)
					{
						audioService.startIndex = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17:
				{
					boolean same = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playable = same && playlist.isCurrentIndex(index);
					if (playable)
					{
						audioService.startIndex = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// Restart from the beginning. For the current track, the service seeks to 0 and
				// the cached progress resets. For another track, only the cached progress resets,
				// which needs the cache service. The list redraws only when something changed.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean processed = false;
						boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playable)
						{
							audioService.startIndex = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							processed = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
								processed = true;
							}
						}
						if (processed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the item's cached file, either directly or through a DELETE intent when
				// the cache service is not bound.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							final String filename = audioItem.uri;
							if (audioCacheService != null)
							{
								audioCacheService.delete(filename);
							}
							else
							{
								Intent intent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", filename);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			if (trackEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the views, restores saved state, obtains the playlist in one of the three ways
	 * below, and applies theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476089_activity_title);
        boolean restorePending = false;

		// The controls layout is inflated from the stub before any findViewById for play, pause
		// and the rest, because those views live in it. A null result hides the stub.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsLayout = musicControlsStub.inflate();
			if (musicControlsLayout == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// A fixed size tells RecyclerView that adapter changes do not alter its own size.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// An accent colour of -1 means not yet resolved.
		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		// Restores the info dialog content, the pending fetch and the menu flags; restorePending
		// records that an info fetch was in flight.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(BUNDLE_PENDING_TRACK_INFO);
			restorePending = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
				setTitleText(statusText);
			progressRunning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, meaning no track is to autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is still loading, no new request is sent. The flags are computed only
		// on a fresh start, since a restored bundle already holds them, and the refresh progress
		// shows if the manager is expanding.
		if (Audio476089_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio476089_track_types, R.array.Audio476089_track_files);
			if (Audio476089_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		else
		{
			// Expandable playlists are loaded through the manager. When the info dialog or a
			// pending info fetch is being restored, maxAgeMs becomes 0 instead of one day.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio476089_track_types, R.array.Audio476089_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMs = 86400000; // one day
				if (showingTrackInfo || restorePending)
					maxAgeMs = 0;
				loadPlaylist(maxAgeMs);
			}
			else
			{
				// A fixed playlist is built synchronously from the resource arrays with the
				// persisted modes, uses the class name as its id, and is bound to the list at
				// once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio476089/playlist_906517_495624_476089";
				builder = builder.addTracks(this, R.array.Audio476089_track_files, R.array.Audio476089_track_titles, R.array.Audio476089_track_descriptions,
					R.array.Audio476089_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current display rotation in displayRotation.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors derive the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog inflates a new trackInfoView for
	 * onPrepareDialog to fill. OK and cancel both clear showingTrackInfo, so a later recreation
	 * does not reopen the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			// The progress dialog is indeterminate. Cancelling it cancels the running task, clears
			// the pending state and removes the dialog, so a later request gets a fresh instance.
			// With no task yet, cancelling only closes it.
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is true, and a progress requested while the item did not exist is shown
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionVisible)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Reloads the content ad into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the item and service references before the superclass tears
	 * the activity down; unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options items; items left unhandled fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode playlistMode = null;
		switch (itemId)
		{
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, and adds the uri for a remote item. Without a loaded track it describes
			// the local current item, and with nothing usable it names the app.
			case R.id.share:
			{
				String msg = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (msg.length() > 0)
							msg += " ";
						msg += audioItem.uri;
					}
				}
				else
					if (playlist != null && playlist.getCurrentIndex() != -1)
						msg = describeTrack(playlist.getCurrentItem());
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
			}
			break;
            // For the shuffle choices handled stays false, so the superclass also receives these
            // items after the mode is set.
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            // Repeat choices apply only when a playlist exists; passing null suppresses the toast.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // Refresh saves the list position and state, then re-expands the playlist from the
            // resource arrays and shows the progress action.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
		}
		if (!handled)
			return super.onOptionsItemSelected(menuItem);
		return true;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground, and
	 * clears configChanging.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Fills the dialogs just before display. For the info dialog, each section's heading, divider
	 * line and text are shown when its field is non-empty and hidden otherwise. For the progress
	 * dialog, it starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case TRACK_INFO_DIALOG:
				// Nothing is filled when the dialog is not meant to be showing or its view has not
				// been inflated yet.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				// title
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					String titleText;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText = trackInfoTitle;
					else
						titleText = getString(R.string.track_has_no_title);
					title.setText(titleText);
				}

				// artist
				View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistTitleView != null)
						artistTitleView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistTitleView != null)
						artistTitleView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// album
				View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumTitleView != null)
						albumTitleView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumTitleView != null)
						albumTitleView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				// year
				View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearTitleView != null)
						yearTitleView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearTitleView != null)
						yearTitleView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				// Shoutcast info
				View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastTitleView != null)
						shoutcastTitleView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastTitleView != null)
						shoutcastTitleView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				// description
				View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionTitleView != null)
						descriptionTitleView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new description text has been
						// laid out.
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionTitleView != null)
						descriptionTitleView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				// A missing pending item posts TrackInfoErrorTask instead of starting a fetch.
				final AudioItem trackItem = pendingItem;
				if (trackItem == null)
				{
					if (uiHandler != null)
						uiHandler.post(new TrackInfoErrorTask(this));
					return;
				}
				// A live stream whose uri equals lastBadHtml shows the dialog at once without
				// listener data. Any other stream starts a MetadataFetchTask with
				// MetadataDialogCallback.
				if (trackItem.type.isLiveStream())
					if (!isDifferentFromLastBad(trackItem.uri))
					{
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
					else
					{
						pendingItem = trackItem;
						MetadataFetchTask.Callback callback = new MetadataDialogCallback(this, trackItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						pendingTask = metadataTask;
						metadataTask.execute(trackItem.uri);
					}
				else
				{
					pendingItem = trackItem;
					// For files, the callback ignores the fetched TrackInfo and shows the title
					// and description from the playlist item.
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(trackItem, ShoutcastInfo.empty());
						}
					};
					// Assets are opened relative to the playlist folder when one is set: folder
					// "tracks" and uri "a.mp3" open "tracks/a.mp3".
					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;
						try
						{
							String filename = trackItem.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								filename = playlist.folder + "/" + filename;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
							assetTask.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							// An unreadable asset clears the pending state, then on the UI thread
							// removes the progress dialog and toasts the uri.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null)
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										Toast.makeText(Audio476089.this, getString(R.string.unable_to_get_track_info, trackItem.uri), Toast.LENGTH_LONG).show();
									}
								});
						}
					}
					else
					{
						// Remote files are fetched by RemoteInfoTask from the item uri.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(trackItem.uri);
					}
				}
				break;
			}
			default:
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getPlaylistMode();
				MenuItem itemSelected = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemSelected != null)
				{
					itemSelected.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF is the default when the mode matches no case.
				int actionId = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						actionId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						actionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						actionId = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemSelected = subMenu.findItem(actionId);
				if (itemSelected != null)
				{
					itemSelected.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the type code from startSetRingtone. On a grant, the stored index is set
	 * as that sound; an empty grantResults, as for an interrupted request, does nothing. The
	 * pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtoneInternal(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtoneInternal(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtoneInternal(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable playlist, reads the manager's stored status when the activity comes back.
	 * EXPANDED triggers a fresh expansion and SAVED a load with a one-day max age; other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio476089_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				final long oneDayMillis = 86400000L;
				loadPlaylist(oneDayMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog and menu state. The scroll offset is read from the live dialog view
	 * only while the dialog shows; otherwise no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable(BUNDLE_PENDING_TRACK_INFO, pendingItem);
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless it is already bound or waiting, registers
	 * the three local receivers when they are not registered, then refreshes the player UI.
	 * BIND_AUTO_CREATE creates the service if it is not running.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED");
			filter.addAction("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED");
			filter.addAction("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED");
			filter.addAction("com.brineria.mobilelegendsringtone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlayerUi();
	}

	/**
	 * Mirrors onStart. An expandable playlist is saved unless the manager is already saving. The
	 * cached titleView and seekBar are dropped so the next refresh looks them up again, which also
	 * ends progressUpdater, and the refresh progress collapses.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
			if (!Audio476089_PlaylistManager.isSaving(this))
				savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when a bind was requested, even if the connection has not arrived yet.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control background as it is; the text colours are reapplied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatch = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Derives activeColor from the given text colour, or from the toolbar theme's foreground when
	 * textColor is -1; if that theme cannot be resolved, activeColor keeps its previous value.
	 * inactiveColor is computed from the theme relative to activeColor.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int themeRes = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				textColor = ThemeUtils.getForegroundColor(ThemeUtils.themeFor(this, themeRes));
				activeColor = textColor;
			}
		}
		else
			activeColor = textColor;
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, themeRes), activeColor);
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active for the matching modes.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Updates the controls from audio service broadcasts, ignoring them all while the service
	 * holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.STATE");
				intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				if (state != null)
				{
					switch (state)
					{
						// Preparing shows the pause button and resets progress to 0:00 while the
						// track loads.
						case Preparing:
							if (audioService != null)
								setTitleText(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Playing:
							refreshPlayerUi();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						// Paused shows the play button and starts blinking the elapsed time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null)
								blinkHelper.start();
							break;
						// Stopped resets progress and clears the title unless it already shows the
						// no_track text.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTitleText("");
							break;
						default:
							break;
					}
					// The list redraws after every state change so the rows reflect the new state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track placeholder. New text arriving while the service
				// is stopped blanks the title unless the title shows that placeholder, matching
				// the Stopped handling.
				String nowPlayingText = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.brineria.mobilelegendsringtone.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text until the next update.
				String errorMessage = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isCurrentPlaylistPlaying()
	{
		// True only when the bound service holds a playlist that isSamePlaylist with this activity's
		// playlist; most receivers and buttons use this to ignore playback started from another
		// screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reports whether the device has a phone radio. A missing TelephonyManager counts as having
	 * one, so only PHONE_TYPE_NONE disables ringtone setting.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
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
	 * Applies results from the playlist manager. A loaded or expanded playlist replaces this
	 * screen's playlist and is synced to the service, a not-loaded result triggers an expansion,
	 * and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// keepPlaying is computed against the old playlist, before the field is replaced.
				// It is true when the service has no playlist or holds the same one.
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio476089_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The new playlist takes the persisted modes rather than the ones it was
					// stored with.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back at once. In the expanded case the expand
					// request already carries SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (keepPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();

					if (audioService != null)
						if (isCurrentPlaylistPlaying())
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
								if (blinkHelper != null)
									blinkHelper.start();
				}
			}
			else if ("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no stored playlist, the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio476089_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (keepPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress collapses even when no new playlist was available.
				hideRefreshAction();
			}
			else if ("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only an expansion error changes the UI; load and save errors are ignored
					// here.
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	// hands a freshly loaded playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist s = audioService.getPlaylist();
			if (s != null)
			{
				Playlist.checkConsistency();
				// When the service holds something other than the old playlist, the new one is
				// only adopted if it isSamePlaylist with the service copy; otherwise the service keeps its
				// own playlist untouched.
				if (!s.matches(playlist))
				{
					if (!s.isSamePlaylist(newPlaylist))
						return;
					// Recovers the playing track's index. The service playlist's current index is
					// kept when its item matches the service's current item; otherwise the current
					// item is searched in the new playlist by identity, then by uri. If the
					// service sits on index 3 but plays an item now at 5 in the new list, the new
					// list's current index becomes 5.
					int newIndex = s.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(s.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							newIndex = -1;
					}
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				// The new playlist inherits the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist; only the early return above leaves
			// the service's playlist unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Expands the refresh item's action view when it exists. progressRunning stays true only when
	 * the item is missing, so onCreateOptionsMenu can show the progress later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressRunning = refreshMenuItem == null;
	}

	/**
	 * Collapses the progress and clears progressRunning so a later menu rebuild does not reopen
	 * it.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}

	/**
	 * Redraws the player from the service and looks up the seek bar on each call. With this
	 * screen's playlist in the service, it sets the range, position, times and title, wires user
	 * seeking, and restarts polling while playing. Otherwise it disables the bar, resets the times
	 * and shows no_track.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no title view is cached, no status text
					// exists, or the status still shows the placeholder; otherwise a title set
					// elsewhere, such as an error message, is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTitleText(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					String timeStr = "0:00";
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeStr = TimeFormat.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeStr);
					int totalTime = audioService.getDuration();
					timeStr = "0:00";
					if (totalTime != -1)
					{
						timeStr = TimeFormat.format(totalTime);
					}
					setTotalTimeText(timeStr);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, because programmatic setProgress calls report
						// fromUser false. The playlist check is repeated since the service may
						// have switched playlists after the listener was set.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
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
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * request starts, so the service has the object to write when it runs.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.action.SAVE", null, this, Audio476089_PlaylistManager.class);
		saveIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio476089_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * blinkHelper.stop is skipped while currentTimeView has not been looked up yet.
	 */
	private void stopBlink()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid index exist,
	 * that the item is not a live stream, and that a phone radio exists for ringtones. Each
	 * failure shows a toast. If all pass, SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setRingtoneInternal(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws, and the
	 * callers here pass only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Makes playIndex current, hands the playlist to the service and starts its play action. The
	 * item is taken from the adapter, so with no adapter or an out-of-range index nothing plays,
	 * though the index still changes, and without a service reference nothing starts. titleView is
	 * cleared so refreshPlayerUi rewrites the title. When the service is not bound, binding with
	 * the play intent leads to onServiceConnected, which refreshes.
	 */
	private void playTrack(int playIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(playIndex);
		AudioItem audioItem;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null)
			audioItem = playlistAdapter.getItem(playIndex);
		else
			audioItem = null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setResumePending(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", playIndex);
				startService(playIntent);
				titleView = null;
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshPlayerUi();
			}
		}
	}

	/**
	 * Looks the view up on first use and skips the update when the layout lacks it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is recorded even when the title view is missing, so checks against it and the
	 * saved state stay current.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Puts a playlist with path, modes and id but no tracks into the manager, then passes the
	 * resource array ids for the manager to fill it and asks for a save after expanding. The
	 * progress action shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.brineria.mobilelegendsringtone.Audio476089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476089_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio476089/playlist_906517_495624_476089";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio476089_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476089_track_files);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476089_track_titles);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476089_track_descriptions);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476089_track_types);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call, with this activity as all three listeners, and
	 * afterwards only swaps its playlist. It then scrolls to the list position saved by
	 * savePlaybackState.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476089));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Pending autoplay starts only when the service is stopped, or paused on another playlist,
		// so playback already running is not interrupted. The request is consumed either way.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrent))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrent))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The file name is fixed, so the modes persist across launches, separately from this
	 * activity's getPreferences file.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.brineria.mobilelegendsringtone.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, and a missing key yields OFF. The playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PERSIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Follows the same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PERSIST_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Writes the first fully visible row, the playlist's playback state name and its current index
	 * into this activity's own preferences; refreshAdapter reads listIndex back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, the top is stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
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
	 * For each playlist item, reconciles cache records with the files on disk and with what the
	 * service is playing. It returns true when any record changed, so onPostExecute redraws the
	 * list. The audio field must be set before execute, because doInBackground reads through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio476089 audio;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] objects)
		{
			String path;
			boolean dirty = false;

			// With no playlist or cache service there is nothing to reconcile, and false is
			// returned.
			if (audio.playlist == null || audio.audioCacheService == null)
			{
				return new Boolean(dirty);
			}

			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			if (audio.audioService != null)
			{
				// When the service plays another playlist, a placeholder item stands in for the
				// current one.
				boolean inSync = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem currentItem = inSync ? audio.audioService.getCurrentItem() : AudioItem.empty();
				String filename;
				for (int index = 0, count = audio.playlist.size(); index < count; ++index)
				{
					if (isCancelled())
						break;
					AudioItem audioItem = audio.playlist.getItem(index);
					if (audioItem == null)
						continue;
					filename = audioItem.uri;
					boolean matched = audioItem.isSameAs(currentItem);
					if (audio.audioCacheService.isDownloaded(filename))
					{
						CacheItem cacheItem = audio.audioCacheService.getItem(filename);
						// A pinned record loses its flag when its file is gone or when caching is
						// disabled.
						if (cacheItem.pinned)
						{
							boolean exists = false;
							if (cacheEnabled)
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									path = audio.audioCacheService.getCachedPath(cacheItem.fileName);
									File file = new File(path);
									exists = file.exists();
								}
							if (!exists)
							{
								audio.audioCacheService.setItemFlag(filename, false);
								dirty = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// A downloaded record gets the flag when its file exists and is reset
							// to NONE when it does not; either way the change is counted.
							boolean exists = false;
							if (cacheEnabled)
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									path = audio.audioCacheService.getCachedPath(cacheItem.fileName);
									File file = new File(path);
									exists = file.exists();
								}
							if (exists)
								audio.audioCacheService.setItemFlag(filename, true);
							else
								audio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
							dirty = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// With auto download on, queued downloadable files are started again.
						if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								audio.audioCacheService.startDownload(audioItem.uri);
						}
						else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
						{
							// A record left PLAYING or STREAMING for an item other than the
							// service's current one is reset to STOPPED.
							if (!(inSync && matched))
							{
								audio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
					}
					// The current item's record follows the service: STREAMING or PLAYING while
					// playing, PAUSED while paused. In any other state it is left alone and no
					// change is counted.
					if (inSync && matched)
					{
						if (audio.audioService.isPlaying())
							if (audio.audioService.isStreaming())
								audio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
							else
								audio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
						else if (audio.audioService.isPaused())
							audio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
						else
							continue;
						dirty = true;
					}
				}
			}
			else
			{
				// Without a bound audio service, only the file checks run.
				for (int index = 0, count = audio.playlist.size(); index < count; ++index)
				{
					if (isCancelled())
						break;
					AudioItem audioItem = audio.playlist.getItem(index);
					if (audioItem == null)
						continue;
					String filename = audioItem.uri;
					if (audio.audioCacheService.isDownloaded(filename))
					{
						CacheItem cacheItem = audio.audioCacheService.getItem(filename);
						if (cacheItem.pinned)
						{
							boolean exists = false;
							if (cacheEnabled)
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									path = audio.audioCacheService.getCachedPath(cacheItem.fileName);
									File file = new File(path);
									exists = file.exists();
								}
							if (!exists)
							{
								audio.audioCacheService.setItemFlag(filename, false);
								dirty = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean exists = false;
							if (cacheEnabled)
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									path = audio.audioCacheService.getCachedPath(cacheItem.fileName);
									File file = new File(path);
									exists = file.exists();
								}
							if (exists)
								audio.audioCacheService.setItemFlag(filename, true);
							else
								audio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
							dirty = true;
						}
					}
				}
			}
			return new Boolean(dirty);
		}

		@Override
		protected void onPostExecute(Object o)
		{
			// The list redraws only when a completed, uncancelled run changed something.
			boolean dirty = ((Boolean)o).booleanValue();
			if (!isCancelled() && dirty)
				if (audio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
		}
	}
}
