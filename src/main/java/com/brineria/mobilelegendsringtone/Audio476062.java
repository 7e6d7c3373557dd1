/*
 * Runs a music player screen. It builds or loads a track list, shows it in a RecyclerView, and
 * drives playback through a bound AudioService by sending it play, pause, stop, previous and next
 * intents, then mirrors the service's state in a seek bar, time labels and a title. A list with
 * nothing to expand is built on the spot from resource arrays; otherwise
 * Audio476062_PlaylistManager loads, expands and saves it in the background and answers with local
 * broadcasts handled by PlaylistManagerReceiver. Binding and all three receivers are set up in
 * onStart and released in onStop. Long-pressing a track can show its info through two managed
 * dialogs, share it, manage its cached download, or set it as a ringtone, notification or alarm
 * sound after a chain of write-settings and storage permission steps carried in pendingRequestCode
 * and pendingMenuItemId. Shuffle and repeat modes live in one shared preferences file and are
 * pushed both to the local playlist and to the service.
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

public class Audio476062 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextListener
{

    private static boolean initialFlag = true;

    // Activity helper
    private static ParentChecker activityHelper = new ParentChecker();

    // Services and things relating to playing music
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection on connect. CacheSyncTask and the download, delete, cancel and
     * reset-progress menu actions use it directly; most of those actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheListener;

    // Support v4 local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Incoming broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop. The task checks isCancelled before each track, so
     * cancel(true) ends its loop at the next item and onPostExecute then skips the list redraw.
     */
    private CacheSyncTask cacheSyncTask;

    // Ringtone
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Like the other two receivers, this one is registered in onStart only while the field is
     * null, and onStop unregisters it and nulls the field. That keeps every registration paired
     * with exactly one unregistration across repeated start and stop cycles.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Found in onCreate. playTrackAt, refreshPlaybackUi, the click handlers and the receivers call
     * getAdapter on it without a null check, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows and edits. PlaylistManagerReceiver replaces it wholesale when a
     * loaded or expanded list arrives, and onServiceConnected swaps in the service's own object
     * when both describe the same playlist, so shared state such as the current index and shuffle
     * order stays in one place.
     */
    private Playlist playlist;

    // Views
    private TextView trackTitleView;
    /**
     * Found lazily by setCurrentTimeText. The blinker and resetTitleBlink do nothing until it has
     * been set.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again on every refreshPlaybackUi call and nulled in onStop. Its max is the
     * service's track duration, and progress uses the same units as getPosition.
     */
    private SeekBar seekBar;
    /**
     * The play and pause buttons are toggled so that exactly one of them is visible; see
     * updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Request code and menu item ID for pending ringtone permission request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track position are waiting on a permission answer; -1 in either means
     * nothing is pending. Both are cleared when the user declines a dialog, when write-settings
     * access is still refused, and after every storage permission result.
     */
    private int pendingMenuItemId = -1;

    // Track info data, kept across rotation
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the description in the track info dialog. It is captured from the
     * live dialog in onSaveInstanceState and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the track info dialog. onPrepareDialog hides a section whose string is
     * null or empty, so setting one to "" hides its heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched while the progress dialog (id 3) shows. It is saved as
     * a parcelable so that a rotation can restart the fetch, and it is cleared when a result
     * arrives, when the fetch fails, or when the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * 0xdf is 223, and 223/255 is about 0.87. Both colors are replaced in applyThemeColors once
     * the toolbar theme or swatch is known.
     */
    private int primaryColor = 0xdfffffff;     // 87% white
    private int secondaryColor = 0xdfffffff;   // 87% white

    private boolean serviceBound = false;      // Whether we're bound to the service
    /**
     * serviceBound is set only by the connection callback, while serviceBindRequested marks a
     * bindService call already made. onStart checks both so it never binds a second time while a
     * connection is still pending, and onStop unbinds if either is set.
     */
    private boolean serviceBindRequested = false;

    // Whether to show context menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * These switches decide which items onCreateTrackMenu adds and which ones
     * onContextItemSelected acts on. shareInActionBar makes onCreateOptionsMenu pin the share
     * action to the toolbar instead of removing it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;

    // Whether to start refresh animation as soon as action bar is ready
    private boolean refreshPending;
    /**
     * needRefreshAction keeps the refresh item in the options menu, and it is true only for
     * expandable playlists. refreshPending records that startRefreshAnimation ran before the menu
     * existed, and onCreateOptionsMenu starts the animation at that point. Both flags survive
     * rotation through the saved state.
     */
    private boolean needRefreshAction;

    // Refresh menu item
    private MenuItem refreshMenuItem;

    // Whether activity is retaining an instance across configuration changes
    private boolean retainingInstance;

    // Warning toast
    private Toast toast = null;

    // Playlist state
    private boolean playlistExpandable;
    /**
     * pendingAutoPlayTrack is the index from the launching intent's AutoPlayTrack extra, or -1,
     * and it takes priority over pendingAutoPlay, which plays from track 0. Both are consumed by
     * whichever of onServiceConnected or refreshPlaylistView first sees a playlist and a service
     * together.
     */
    private boolean pendingAutoPlay;
    private int pendingAutoPlayTrack = -1;

    // Handler, and flag recording the state of the blinking current time
    private final Handler handler = new Handler();
    /**
     * Tells whether the blinker's next tick makes the current time visible; each tick flips it.
     */
    private boolean titleBlinkOn = false;

    // Text to display in title view
    private String statusText;

    // Whether we are showing track info dialog; used to restore dialog on rotation
    boolean showingTrackInfo;

    // Background color of the music controls, based on toolbar color
    private int toolbarColor;

    /**
     * Stays -1 until onCreate reads the app accent color. It is also passed to AppInfo.getAppName
     * when the fallback share text is built.
     */
    int accentColor = -1;

    /**
     * Set once in onCreate from the default display's rotation, and left at -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Used so views can be referenced from track info dialog without having to do a lookup via findViewByID
     */
    private View trackInfoView;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Links the activity to AudioService. On connect it decides whose playlist wins, replays any
     * pending autoplay request, refreshes the controls and retints the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service. The later null checks on audioService
            // cover get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are exchanged, so the controls first reflect whatever the
            // service was already doing.
            refreshPlaybackUi();
            // A service that is paused on this playlist makes the current time blink, which is the
            // same cue the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist means something was loaded or played earlier; a
                // missing or empty one is simply replaced with this screen's list in the else
                // branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's copy if it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object keeps the current index and shuffle order
                        // identical to what is playing, and the adapter is pointed at it so the
                        // rows follow playback.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // startIndex is reset to 0 and resume is cleared whenever the activity hands
                    // the service a playlist, as also done in playTrackAt, in onClick, and in the
                    // pause, stop and reset menu actions.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePending(false);
                }
                // Autoplay is handled here when the service connects after the playlist already
                // exists; otherwise refreshPlaylistView handles it. Unlike refreshPlaylistView,
                // this path plays without checking whether the service is already busy.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even with no playlist, so the icons always show the stored modes after a
            // connection.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService reference, then calls switchFile and loadIfNeeded, in that
     * order, with the two cache file names given here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio476062_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and cacheListener are reset on disconnect.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips visibility. Starting from titleBlinkOn false, the ticks go
            // invisible, visible, invisible and so on. How often ticks run is up to Blinker.
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later for as long as the service reports playing, so it stops on its own after a
     * pause or stop.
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
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known, and the label then reads
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormat.format(position);
                        setCurrentTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }
                    if (audioService.isPlaying())
                    {
                        // Reposting through the seek bar ties the repeats to that view. onStop
                        // nulls the field, so a tick after that finds seekBar null and does not
                        // repost.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Second step of the set-sound chain, reached once WRITE_SETTINGS is available. It checks the
     * external storage write permission: if granted, it starts SetRingtoneService at once; if not,
     * it asks for it, passing which (1, 2 or 3) as the permission request code so that
     * onRequestPermissionsResult can tell which sound type to finish.
     */
    private void setRingtoneWithPermission(int which, int menuItemId)
    {
        // Stored before any branch, so the rationale dialog's buttons and the later permission
        // callback can read them.
        pendingRequestCode = which;
        pendingMenuItemId = menuItemId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request is made only after the
            // user taps OK. Tapping Cancel or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int selection)
                            {
                                switch (selection)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored pendingRequestCode rather than which,
                                        // because this runs later from the dialog. The two hold
                                        // the same value unless another request overwrote the
                                        // field in between.
                                        ActivityCompat.requestPermissions(Audio476062.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingMenuItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingMenuItemId = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        }
        else
        {
            // Permission is already held, so 1, 2 and 3 map to the matching RingtoneManager type.
            // Any other value does nothing but still clears the pending state.
            switch (which)
            {
                case 1: // Set ringtone
                    startSetRingtoneService(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Set notification sound
                    startSetRingtoneService(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Set alarm sound
                    startSetRingtoneService(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingMenuItemId = -1;
        }
    }

    /**
     * Asks Audio476062_PlaylistManager to load the saved playlist JSON. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is passed through unchanged;
     * the callers pass one day (86,400,000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.LOAD", null, this, Audio476062_PlaylistManager.class);
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476062_playlist.json");
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a stream metadata lookup. It clears the in-flight task, then on the handler's
     * thread closes the progress dialog (id 3), fills the trackInfo fields from the item and the
     * ShoutcastInfo, and opens the info dialog (id 2).
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            final AudioItem final_item = item;
            final ShoutcastInfo final_shoutcast_info = shoutcastInfo;
            // Posting to the handler moves all dialog work onto the thread that created the
            // handler. Callers include the metadata task's callback and the IOException path in
            // onPrepareDialog.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as having no metadata. Callers also pass it when no lookup was made
                    // at all.
                    if (final_shoutcast_info != null && final_shoutcast_info != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        String more = final_shoutcast_info.getSongTitle();
                        // With a song title, the heading becomes the item title, a blank line,
                        // then the song title. For example, "Radio" and "Song A" give "Radio", an
                        // empty line, and "Song A".
                        if (more.length() > 0)
                            trackInfoTitle = final_item.title + newline + newline + more;
                        else
                            trackInfoTitle = final_item.title;
                        // Five lines: online or offline depending on whether status is non-zero,
                        // then current and unique listeners, peak, maximum and bitrate, each
                        // formatted through a string resource.
                        trackInfoShoutcast = getString(final_shoutcast_info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, final_shoutcast_info.currentListeners, final_shoutcast_info.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, final_shoutcast_info.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, final_shoutcast_info.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, final_shoutcast_info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = final_item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = final_item.description;
                    // Resetting the offset opens a new description at the top rather than at an
                    // offset saved for an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog skips
                    // filling the dialog while it is false.
                    showDialog(2);
                    isNewBadHtml(final_item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with primaryColor when shuffle is on and secondaryColor otherwise.
     * The SHUFFLE case changes only the tint and keeps whatever drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling them when the
     * mode is SHUFFLE. It then updates the icon, stores the mode name under PLAYLIST_MODE for
     * getShuffleMode, and shows toastText if one is given. Switching to SEQUENTIAL only changes
     * the mode field; neither list is reordered here.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Set shuffle mode on the playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Also update the playlist held by the running service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only shuffle the service's list if it differs from ours (ours was shuffled above)
                boolean diffFlag = playlist != null ? !servicePlaylist.hasSameItems(playlist) : true;
                if (diffFlag)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle button icon
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode in settings
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously before returning.
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending up tinted with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImg != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the running service and the local playlist, updates the icon, stores the
     * name under REPEAT_MODE and shows an optional toast. Unlike shuffle, the service receives the
     * mode through setRepeatMode rather than through its playlist object.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Set repeat mode in the service, if it's running, and in the playlist
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the selection argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers the back key and touches
     * outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist; otherwise play
     * shows. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showingPause = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (showingPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (showingPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    // Whether a cached file with this name exists
    private boolean hasCachedFile(String fileName)
    {
        // False for a null or empty name, or with no cache service; otherwise checks that the path
        // the cache service gives for the name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml, the last stream whose metadata
     * came back empty. onPrepareDialog uses it to skip a repeat lookup for that stream and show
     * the dialog with empty info instead.
     */
    private boolean isNewBadHtml(String currentUrl)
    {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    /**
     * First step of the set-sound chain when the app may not write system settings. After the user
     * agrees, it opens the system page for this package with request code 50, and onActivityResult
     * then continues with setRingtoneWithPermission if access has been granted.
     */
    private void requestWriteSettingsPermission(int which, int menuItemId)
    {
        pendingRequestCode = which;
        pendingMenuItemId = menuItemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int selection)
                    {
                        switch (selection)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
                                // toggle for this one app.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brineria.mobilelegendsringtone"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingMenuItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingMenuItemId = -1;
                    }
                });
    }

    // Point the service at the new playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list, nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkConsistency();
                // playlist is the activity field, and both receiver call sites assign newPlaylist
                // to it first, so this compares the service list with the list just received. A
                // service list that belongs to a different playlist is left alone, because the
                // method returns before setPlaylist.
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is trusted only when the item at that index is the
                    // item the service is actually playing. Otherwise that item is looked up in
                    // the new list, first as the same item and then by URI. For example, if the
                    // service's current item sits at index 2 of the new list, 2 is used.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        // Find the track index that we need to use
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was loaded.
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores as playerState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service list was null, matched, or described the same playlist.
            // startIndex is reset here as everywhere else the service gets a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast object, so rapid mode changes update the text of a single toast instead of
     * creating a new one each time.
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
     * Takes primaryColor from the toolbar swatch, or with -1 from the toolbar theme's foreground
     * color, then derives secondaryColor as that theme's inactive variant of primary; secondary
     * equals primary when no toolbar theme resolves. Play, pause, prev, next, title and times get
     * primary, and shuffle and repeat get secondary here, while their mode-dependent tint comes
     * from updateModeIcons.
     */
    private void applyThemeColors(int swatchColor)
    {
        // Apply theme colors to Views (highlights, etc.)
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, primaryColor keeps its previous value, which is 87%
            // white at first.
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarContext = ThemeUtils.themeFor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarContext, primaryColor);
        }

        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null)
            playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImg = (ImageView)findViewById(R.id.pause);
        if (pauseImg != null)
            pauseImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);
        ImageView prevImg = (ImageView)findViewById(R.id.prev);
        if (prevImg != null)
            prevImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImg = (ImageView)findViewById(R.id.next);
        if (nextImg != null)
            nextImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null)
            shuffleImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImg != null)
            repeatImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }

    // Set a type of ringtone
    private void startSetRingtoneService(int menuItemId, int type)
    {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // through getTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // menuItemId is the track position from the context menu. A position out of range
                // yields null and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
                if (item != null)
                {
                    // Live streams cannot be set as a sound; the toast names the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Reached only for non-stream items, and for a ringtone only on a device
                        // with phone service; notification and alarm sounds need no phone. The
                        // service receives the item, the playlist folder and the RingtoneManager
                        // type, and reports back with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(Audio476062.this, SetRingtoneService.class);
                        intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(Audio476062.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio476062.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio476062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio476062.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; a layout without the view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Makes position current in the local playlist, hands the playlist to the service, and starts
     * the service with a play intent carrying TRACK_INDEX. The item comes from the adapter, so
     * nothing plays before refreshPlaylistView has installed one, and nothing plays without a
     * service reference.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // show the service's now-playing text.
            trackTitleView = null;
            // If not yet bound, binds with the same play intent and lets onServiceConnected
            // refresh the UI; if already bound, refreshes now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Builds e.g. "Title (Artist, Album, 2001)" from the parts that are not empty, followed by the
     * URI when it may be shared; with no title only the URI is used. The result is wrapped in the
     * listening_to string, or empty when there is nothing to name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " inside one pair of parentheses. For title "Song", no
                // artist, album "Live" and year "2001", the text is "Song (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying = title + " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = title;
                }
                // The URI is added only for items whose isRemote() is true.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        // Both share actions test for this empty result and substitute text naming the app.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Returns "audio_event", since "Audio".toLowerCase() is "audio".
     */
    private static String getEventName()
    {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getTypeLabel(int type)
    {
        String label;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives rotation through
     * the saved state and is reapplied in onCreate. refreshPlaybackUi also compares it with
     * no_track to decide whether to overwrite it.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Sends Audio476062_PlaylistManager an EXPAND request with the four track resource arrays and
     * the JSON file name, with saving after expanding switched on. A bare playlist with this
     * screen's path, id and stored modes is handed over first. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started at the end.
     */
    private void expandPlaylist()
    {
        // Start PlaylistManager service
        Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476062_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio476062/playlist_906517_495624_476062";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The static current playlist is set before startService. The PLAYLIST_LOADED and
        // PLAYLIST_EXPANDED handlers later read the result back through getCurrentPlaylist.
        Audio476062_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the ID of the files array
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476062_track_files);

        // Pass the ID of the track titles array
        int titlesId = R.array.Audio476062_track_titles;
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID", titlesId);

        // Pass the ID of the track descriptions array
        int descriptionsId = R.array.Audio476062_track_descriptions;
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);

        // Pass the ID of the track types array
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476062_track_types);

        // Pass the name for saving the resolved playlist
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476062_playlist.json");
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu has not been built yet, this only sets refreshPending.
        startRefreshAnimation();
    }

    // Refresh the playlist view e.g. after loading/expanding
    private void refreshPlaylistView()
    {
        // Until onCreate has found the list view, there is nothing to fill.
        if (recyclerView == null) return;
        // The adapter is created once, with this activity as both the track-click and context-menu
        // listener; later calls just swap the playlist into it.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio476062);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Get the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the first fully visible row stored by saveListPosition under listIndex,
            // or to the top when nothing was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Autoplay here starts only when the service is stopped or paused on another playlist. It
        // never interrupts anything that is playing and never restarts this playlist while it is
        // paused. The pending flags are consumed either way.
        if (playlist != null && audioService != null)
        {
            boolean diffFlag;
            if (pendingAutoPlayTrack >= 0)
            {
                diffFlag = !playlist.isSamePlaylist(audioService.getPlaylist());
                // If service is stopped, or paused on a different playlist,
                // then play this one from the requested track
                if (audioService.isStopped() || (audioService.isPaused() && diffFlag))
                    playTrackAt(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                diffFlag = !playlist.isSamePlaylist(audioService.getPlaylist());
                // If service is stopped, or paused on a different playlist,
                // then play this one
                if (audioService.isStopped() || (audioService.isPaused() && diffFlag))
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * A named file holding the mode settings REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * the per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.brineria.mobilelegendsringtone.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Restore repeat mode:
        // 1) from saved shared preference
        // 2) from Playlist, if loaded
        // 3) from service, if running
        // 4) defaults to OFF
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            // Because OFF is the default, a missing key yields OFF, and the fallbacks below run
            // only if getAudioPrefs returns null. valueOf throws IllegalArgumentException for a
            // stored string that names no constant.
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Restore shuffle mode:
        // 1) from saved shared preference
        // 2) from Playlist, if loaded
        // 3) from service, if running
        // 4) defaults to SEQUENTIAL
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            // Same pattern as getRepeatMode: a missing key yields SEQUENTIAL, and a string that
            // names no constant makes valueOf throw.
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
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
     * Called from onPause and before a manual refresh. It stores listIndex for
     * refreshPlaylistView, plus the playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        // Save the position of the first fully visible track
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), returned when no row is fully visible such as with an empty list,
            // is stored as 0.
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Every service broadcast and most control updates are gated on this. It is false without a
     * service, without a playlist, or while the service holds another playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M (API 23) the WRITE_SETTINGS permission is granted at install, so true is
     * returned; from M on, the user's per-app toggle decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Android M or higher
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and a missing
     * TelephonyManager also counts as a phone. The result hides the ringtone menu item and blocks
     * setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress cue. Before the menu exists it sets
     * refreshPending instead, which onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation()
    {
        boolean refreshHandled = false;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshHandled = true;
        }
        refreshPending = !refreshHandled;
    }

    /**
     * Collapses the action view if there is one and always clears refreshPending, so a stop that
     * arrives before the menu is built also cancels the deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service holds this playlist, it
     * enables seeking, fills duration, position and title, installs the seek listener and restarts
     * the progress ticker if playing. Otherwise it disables the bar, zeroes both times, shows
     * no_track, stops the blink and redraws the list. Without a seek bar in the layout it does
     * nothing.
     */
    private void refreshPlaybackUi()
    {
        // Show UI depending on current playback state

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0.
                if (audioService.hasTrack())
                {
                    // Set max seekbar progress and text views
                    seekBar.setMax(audioService.getDuration());
                    // Show the now playing text if no track title is shown yet
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        // The service text replaces the title only when no title was set, the view
                        // was cleared, or it still reads no_track, so a message such as a
                        // receiver-shown error stays in place.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int totalDuration = audioService.getDuration();
                    String totalTime;
                    if (totalDuration != -1)
                    {
                        totalTime = TimeFormat.format(totalDuration);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying())
                    {
                        // Each call posts one more ticker while playing, and progressUpdater then
                        // keeps reposting itself every second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh and reacts only to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Seeks only while this playlist is still the service's, but the label
                        // follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            // Update the current time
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
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // The rows are redrawn so they match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist and asks the manager to write it
     * to the JSON file. The PLAYLIST_SAVED broadcast that follows needs no action.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.action.SAVE", null, this, Audio476062_PlaylistManager.class);
        intent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio476062_playlist.json");
        Audio476062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops blinking and forces the time visible, since the blinker may have stopped on an
     * invisible tick. It does nothing until the time view has been looked up.
     */
    private void resetTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retints both mode buttons from the stored modes, which take precedence over the playlist's
     * or the service's.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Row tap from PlaylistAdapter. Negative positions such as RecyclerView's NO_POSITION are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with the track position as every item's id and the action as the
     * group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * decodes. Info is offered only when the item exists, and ringtone only on a device with phone
     * service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio476062_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "" + "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings page opened by requestWriteSettingsPermission.
     * resultCode is not used; the grant is read back through canWriteSettings. When it is granted
     * and a request is pending, the chain moves on to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // Coming back from system settings
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings)
                {
                    if (pendingRequestCode != -1 && pendingMenuItemId != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingMenuItemId);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingMenuItemId = -1;
                }
                break;
            default:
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
     * Handles the control bar buttons. Play always hands the service the local playlist and starts
     * from its current index. Prev and next go through the service only while it holds this
     * playlist; otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the button toggles between
                // SEQUENTIAL and SHUFFLE.
                boolean currentShuffleOn = (currentShuffleMode != Playlist.ShuffleMode.SEQUENTIAL);
                Playlist.ShuffleMode newShuffleMode = currentShuffleOn ? Playlist.ShuffleMode.SEQUENTIAL
                        : Playlist.ShuffleMode.SHUFFLE;
                String toastText = getString(currentShuffleOn ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on);
                applyShuffleMode(newShuffleMode, toastText);
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Group ids 1 to 4 and 6 come from onCreateTrackMenu; the item id is the track
        // position.
        if (itemId != -1)
        {
            // Groups 1 to 3 first make sure the app may write system settings, and when it may
            // not, the request is parked and the settings page opened. The same numbers 1, 2 and 3
            // are then reused as storage permission request codes.
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1: // Set ringtone
                    if (ringtoneMenuEnabled)
                    {
                        boolean writeSettings = canWriteSettings();
                        if (writeSettings)
                            setRingtoneWithPermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationMenuEnabled)
                    {
                        boolean writeSettings = canWriteSettings();
                        if (writeSettings)
                            setRingtoneWithPermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmMenuEnabled)
                    {
                        boolean writeSettings = canWriteSettings();
                        if (writeSettings)
                            setRingtoneWithPermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4: // Share
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            // The share text falls back to naming the app when buildNowPlayingText
                            // returns an empty string.
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null)
                            {
                                String nowPlaying = buildNowPlayingText(item2);
                                String shareMessage = nowPlaying.length() != 0 ? nowPlaying :
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, accentColor));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,shareMessage);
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
                            startActivity(shareIntent);
                    }
                    break;
                case 6: // Track info
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            item2.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog for id 3, which reads
                            // pendingTrackInfoItem.
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            // Start download
                            int requestCode = IdGenerator.next();
                            final Playlist finalPlaylist = playlist;
                            final int finalPosition = itemId;
                            final String finalTitle = item2.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's prefix, the title when it is non-empty, and a
                            // PendingIntent wrapping the manager's load intent for the playlist
                            // JSON.
                            Intent serviceIntent = new Intent("com.brineria.mobilelegendsringtone.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", finalPosition);
                            serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                            if (finalPlaylist != null)
                                serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_ID", finalPlaylist.id);
                            serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio476062_PlaylistManager.getPrefix());
                            if (finalTitle != null && !finalTitle.isEmpty())
                                serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TITLE", finalTitle);
                            Intent loadIntent = Audio476062_PlaylistManager.createLoadIntent(this, "Audio476062_playlist.json");
                            serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service takes the download directly; otherwise the
                                // service is started with a DOWNLOAD intent carrying the same
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item2.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Start AudioCacheService
                                    Intent cacheIntent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        // Download only: it uses the same downloadable and non-stream check, and
                        // the intent path sends AUTOPLAY false.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Download the track
                                audioCacheService.startDownload(item2.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14: // Play
                case 15:
                    // Groups 14 and 15 both play the track at the position, just like a row tap.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and the menu's
                    // track is its current one.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // Reset position
                    if (audioService != null && playlist != null)
                    {
                        boolean resetFlag = false;
                        // For the track the service currently has loaded, the reset also seeks to
                        // 0; for any other track only the cached progress is zeroed. Rows are
                        // redrawn only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            resetFlag = true;
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        else if (audioCacheService != null)
                        {
                            resetFlag = true;
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        if (resetFlag)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            // Delete removes the cached copy through the bound service, or through
                            // a DELETE intent that starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(item2.uri);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.brineria.mobilelegendsringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item2.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class, and every handled group returns true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores dialog and title state from a saved bundle, and
     * reads any autoplay request. It then obtains the playlist: built on the spot from resource
     * arrays when nothing needs expanding, requested from the manager when it does, or left to a
     * load that is already running. Binding to the service happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio476062_activity_title);

        // Inflate audio music controls
        ViewStub music_controls_stub = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls_stub != null)
        {
            music_controls_stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id set in the music_controls
            // layout.
            music_controls_stub.setInflatedId(-1);
            View inflated = music_controls_stub.inflate();
            if (inflated == null)
            {
                music_controls_stub.setVisibility(View.GONE);
            }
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


        // Get the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        boolean trackInfoPending;
        // These fields are restored in onCreate, before onRestoreInstanceState brings back any
        // managed dialog, so a re-created dialog finds its data already in place.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as pending track info even if the info dialog
            // itself was not showing.
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The refresh flags come back so that the options menu built after rotation keeps or
            // drops the refresh item and resumes its animation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Get the requested autoplay track
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack from the launching intent, -1 when absent. It is acted on once both
            // the service and the playlist exist.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading for this screen, its broadcast will deliver the
        // playlist and another load is not started.
        if (!Audio476062_PlaylistManager.isLoading(this))
        {
            // isExpandable inspects the track types and files arrays. An expandable list needs the
            // manager and a refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio476062_track_types,
                    R.array.Audio476062_track_files);

            // If PlaylistManager is loading, then just let it load the playlist.
            // Otherwise, create the playlist quickly, load the saved playlist, then
            // possibly expand the playlist.
            if (playlistExpandable)
            {
                // Playlist is expandable, so have a service asynchronously
                // load the saved playlist.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is being shown
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending
                        ? (1000 * 60 * 60 * 24) : 0;
                // 24 × 60 × 60 × 1000 is 86,400,000 ms, well within int range. While track info is
                // showing or pending, 0 is passed instead.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Playlist has no expandable items so fill it in rapidly right here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio476062/playlist_906517_495624_476062";
                // A list that is not expandable is built synchronously from the four resource
                // arrays, with the stored modes and the class name as id, and shown at once.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio476062_track_files,
                        R.array.Audio476062_track_titles,
                        R.array.Audio476062_track_descriptions,
                        R.array.Audio476062_track_types
                );
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after rotation it has already
            // come from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio476062_track_types,
                        R.array.Audio476062_track_files);

            // PlaylistManager is already loading the playlist, so just start the refresh
            // animation if necessary
            if (Audio476062_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the volume control to be music, so the physical volume keys control the app volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // This is a good time to find out the rotation
        Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: id 3 is an indeterminate progress dialog shown while track
     * info is fetched, and id 2 is the track info dialog built around trackInfoView. Filling them
     * is left to onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch task and drops the pending item. removeDialog
                        // discards this dialog instance, so the next request creates a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // and the saved state stop treating the dialog as open.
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
                        }
                        ).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and either pins or removes share. It keeps the refresh item only
     * when needRefreshAction is set, and starts its animation if a start was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Cancels any track info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items not handled here, and repeat items while no playlist exists, fall through to the base
     * class. The shuffle items apply their mode and then also fall through, because handled stays
     * false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            case R.id.refresh:
                handled = true;
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                String nowPlaying = "";
                // The share text comes from the service when it has a track, adding the URI for a
                // remote item. Otherwise it comes from the playlist's current item, and with
                // neither it names the app.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                String shareMessage = nowPlaying.length() != 0 ? nowPlaying : getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // Go-to-current-track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                handled = true;
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                handled = true;
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                handled = true;
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground, and clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each display of a managed dialog. For id 2 it copies the trackInfo fields into
     * the view. For id 3 it starts fetching info for pendingTrackInfoItem, choosing a metadata
     * lookup for live streams, an asset reader for bundled files, or a remote reader for anything
     * else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Skipped when the dialog is not meant to be showing or its view was never built.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                TextView titleText = (TextView)trackInfoView
                        .findViewById(R.id.title_text);
                // An empty title falls back to track_has_no_title, while the other sections are
                // hidden instead.
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View artistHeading   = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine   = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView
                        .findViewById(R.id.artist_text);
                // The heading, divider and text of each section are shown or hidden together, and
                // the same pattern repeats for album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading   = trackInfoView.findViewById(R.id.album_heading);
                View albumLine   = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading   = trackInfoView.findViewById(R.id.year_heading);
                View yearLine   = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading   = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine   = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading   = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine   = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Set scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; ScrollView keeps scrollTo within its child's current
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            case 3:
                // Captured as final so the callbacks below use this item even if the field changes
                // in the meantime.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    boolean isStreaming = item.type.isLiveStream();
                    if (isStreaming)
                    {
                        // A stream that has already returned empty metadata skips the lookup, and
                        // the dialog opens at once with empty info.
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Callback()
                            {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    // Remember a stream whose metadata could not be read
                                    if (info == ShoutcastInfo.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = metadataTask;
                            // The task runs in the background. Its callback reaches showTrackInfo,
                            // which posts the dialog change to the handler.
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                // Non-stream path: the file's own title wins over the playlist
                                // title when present, artist, album and year come from the file,
                                // and stream info is cleared.
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                // Unlike showTrackInfo, this callback opens the dialog directly
                                // instead of posting to the handler.
                                showDialog(2);
                            }
                        };
                        boolean isAsset = item.isAsset();
                        if (isAsset)
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                // Bundled files live under the playlist folder when it is set.
                                // With folder "music" and uri "a.mp3", the asset path is
                                // "music/a.mp3".
                                boolean usingPrefix = prefix != null && !"".equals(prefix);
                                String filepath;
                                if (usingPrefix)
                                    filepath = prefix + "/" + filename;
                                else
                                    filepath = filename;
                                // openFd throws IOException for a missing asset and for an asset
                                // stored compressed in the package. The catch then shows the
                                // dialog without file tags.
                                AssetFileDescriptor fd = getAssets().openFd(filepath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // The task and item are cleared before posting, so
                                // onSaveInstanceState does not save a fetch that has already
                                // failed.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, a toast runnable is posted instead of starting a
                    // fetch.
                    if (handler != null)
                    {
                        handler.post(new Audio476062ToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu is shown, sets checked on the submenu items that match the stored shuffle
     * and repeat modes; only the matching item is touched.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubmenuItem = subMenu.findItem(shuffleItemId);
                if (shuffleSubmenuItem != null)
                    shuffleSubmenuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSubmenuItem = subMenu.findItem(repeatId);
                if (repeatSubmenuItem != null)
                    repeatSubmenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answer for requests made in setRingtoneWithPermission. Codes 1, 2 and 3
     * complete a ringtone, notification or alarm change for pendingMenuItemId when the first
     * result is granted. A denial, or an empty result from a cancelled request, does nothing.
     * Other codes go to the base class, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Complete changing the ringtone
                    startSetRingtoneService(pendingMenuItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Complete changing the notification sound
                    startSetRingtoneService(pendingMenuItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Complete changing the alarm sound
                    startSetRingtoneService(pendingMenuItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingMenuItemId = -1;
    }

    /**
     * On return from being stopped with an expandable list, refreshes ads and re-syncs with the
     * manager. A list whose last status was EXPANDED is expanded again, and a SAVED list is
     * reloaded if it is at most a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio476062_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = (1000 * 60 * 60 * 24);
                loadPlaylist(maxAgeMillis);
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
        // Sets retainingInstance, then lets the base class supply the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending fetch item, lastBadHtml, the dialog fields
     * with the current scroll offset, the refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent, registers the three local receivers once each,
     * then refreshes the controls; onStop undoes all of this.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service because we're visible
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The connection callback, not this
            // call, sets serviceBound.
            Intent intent = new Intent("com.brineria.mobilelegendsringtone.audio.action.START", null, Audio476062.this, AudioService.class);
            intent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED");
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.ERROR");
            // Local broadcasts reach only receivers in this process, and each filter lists exactly
            // the actions its onReceive tests.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);

        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs even before the connection arrives, so with no service yet the idle controls show;
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters the receivers and drops the cached views, so no playback UI is updated
     * while the screen is invisible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            boolean isSaving = Audio476062_PlaylistManager.isSaving(this);
            if (!isSaving)
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service while we're invisible
        if (serviceBound || serviceBindRequested)
        {
            // Unbinds even when only the request was made, which also drops a connection that is
            // still pending.
            unbindService(serviceConnection);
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

        // Dropping the cached title view makes the next refreshPlaybackUi rewrite the title from
        // the service, and dropping the seek bar ends progressUpdater's reposting.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int parentColor, int swatchColor)
    {
        // -1 means no color for that argument. Without a parent color the controls keep their
        // background, and a -1 swatch makes applyThemeColors use the toolbar theme.
        if (parentColor != -1)
        {
            toolbarColor = parentColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain every view onCreate looks up, including
        // R.id.recycler, which is used without a null check.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the local one, takes the
     * stored modes, is synced into the service and shown. A failed load falls back to expanding,
     * and an expanding error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the
                // previous list; a service holding no playlist also counts.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the stored preferences override whatever
                // the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio476062_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Save as playlist since when we started we only had a bare bones playlist
                    savePlaylist();

                    // When the service was on the previous version of this list, or had none, it
                    // is handed the new object outright after syncServicePlaylist.
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If not loaded, expand
                expandPlaylist();
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio476062_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the animation even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476062.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Handle error
                String statusStr = intent.getStringExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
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
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only handle events if we are playing this playlist
            if (isPlayingThisPlaylist())
            {
                if ("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.STATE");
                    intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                    // valueOf expects the exact name of an enum constant.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                    switch (newState)
                    {
                        // Preparing already shows the pause button, so the controls reflect the
                        // pending playback.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again if the field is null.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetTitleBlink();
                            // After a stop the title is blanked, unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each one reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.brineria.mobilelegendsringtone.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, new text is blanked
                    // unless no_track is already shown, matching the Stopped handling.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";

                    setTrackTitle(nowPlaying);
                }
                else if ("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if ("com.brineria.mobilelegendsringtone.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        // Errors are shown in the title line, where refreshPlaybackUi leaves them
                        // until the title is reset.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * A background pass over the playlist that brings each track's cache record in line with the
     * files on disk and the cache settings. With a service, it also marks the current track's
     * playing state and stops stale ones. It returns a Boolean telling onPostExecute whether any
     * record changed, which triggers a list redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list view are read. It must be assigned before
         * execute, because doInBackground dereferences it immediately.
         */
        Audio476062 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            // Update the cache state of the tracks in the playlist
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The settings are read once per pass, so a change made during the pass applies
                // from the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, and the playing-state block below is skipped because
                    // playingThisPlaylist is false.
                    AudioItem currentItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // A downloaded flag stays only while caching is on
                                    // and the file still exists.
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download without the flag gets it when caching is
                                    // on and its file exists; otherwise its state drops to NONE.
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Resume queued downloads, and mark tracks that are no longer
                                // playing as stopped.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent))
                                {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the service's current one is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // If this is the current track then indicate the playing state
                            if (playingThisPlaylist && isCurrent)
                            {
                                // The current track's record is written on every pass, so changed
                                // is true whenever this playlist's track is playing or paused; a
                                // stopped service leaves the record untouched.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are reconciled, and playing
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // continue skips the changed flag for records that already
                                    // agree.
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean result = (Boolean) object;
            // Cancelled tasks and passes with no changes leave the list as it is drawn.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
