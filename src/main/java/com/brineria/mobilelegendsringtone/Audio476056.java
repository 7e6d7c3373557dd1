/*
 * Shows a playlist of audio tracks with playback controls and lets each track be played, shared,
 * inspected, cached or set as a ringtone, notification or alarm sound. onCreate either builds the
 * playlist straight from resource arrays or asks Audio476056_PlaylistManager to load or expand it,
 * and PlaylistManagerReceiver adopts the result. onStart binds AudioService and registers local
 * broadcast receivers, and onStop undoes both. Commands reach AudioService as intents sent with
 * startService, while state comes back through AudioServiceReceiver and a one-second progress
 * poll. Shuffle and repeat modes persist in shared preferences, and pendingRingtoneType with
 * pendingTrackIndex carry a ringtone request across permission prompts.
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
 * Acts as the click listener for the play, pause, prev, next, shuffle and repeat controls wired in
 * onCreate, as the adapter's track-click listener through onTrackSelected, and as the builder of
 * each row's context menu through onCreateTrackMenu.
 */
public class Audio476056 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextListener
{
    /**
     * Set true when the framework asks for a non-configuration instance, and set back to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Visibility the blinker applies on its next tick; each tick flips it, so the current-time
     * view alternates between shown and hidden.
     */
    private boolean titleVisible = false;
    /**
     * Created along with the activity, so posted runnables run on the main thread; showTrackInfo,
     * the asset-error path and the failure task use it to do dialog work there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    // Activity analytics
    private static boolean trackingEnabled = true;
    /**
     * Shared helper that isParentReachable queries with this activity.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
    // Other variables
    int accentColor = -1;
    /**
     * Ringtone type, one of the RINGTONE_TYPE_ codes, waiting for a permission answer, or -1 when
     * no request is pending; the denial, cancel and completion paths reset it together with
     * pendingTrackIndex.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track the pending ringtone request applies to; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected or refreshPlaylistAdapter first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether to overwrite it, and it survives
     * recreation under the StatusText key.
     */
    private String statusText;
    /**
     * Playlist the list shows; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, so the activity and the service then share one object.
     */
    private Playlist playlist;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheStateHolder;
    // Views
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistAdapter
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    // Music controls
    private TextView timeCurrentView;
    /**
     * Controls are looked up lazily with findViewById and cached; onStop drops trackTitleView and
     * seekBar so the next start finds them again.
     */
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Dark muted swatch color set as the music controls' background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Cached title view, looked up on demand by setTrackTitle.
     */
    private TextView trackTitleView;
    /**
     * Tint for active controls and text; applyThemeColors replaces this starting value with the
     * given or theme-derived color.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = 0xDFFFFFFF;
    // Track info dialog views
    private View trackInfoView;
    /**
     * Track info dialog contents: filled by showTrackInfo or by the TrackInfoCallback built in
     * onPrepareDialog, read when the dialog is prepared, and saved and restored across recreation
     * under the TrackInfo keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; its OK button and its cancel clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; the context menu sets it before showing the progress
     * dialog, whose preparation starts the fetch, and it is saved as a parcelable under
     * GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch in progress for the info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URIs by isDifferentFromLastHtml to decide whether a live stream's
     * metadata is fetched; volatile makes a write from one thread visible to reads on others, and
     * the value survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    // Activity state
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onCreate sets it false, and
     * both consumers clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * serviceBinding is set before each bindService call and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers; onCreateTrackMenu also
     * hides the ringtone entry on devices without telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Refresh item whose action view showRefreshAction expands and hideRefreshAction collapses;
     * null whenever the options menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the menu existed, so onCreateOptionsMenu replays it;
     * saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists.
     */
    private boolean needRefresh;
    // Audio service
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only when null, then unregistered and nulled
     * in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the
     * service's, runs any pending autoplay and refreshes the controls and mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder sb = (ServiceBinder)iBinder;
            // The binder exposes the service through serviceReference; the checks below tolerate a
            // null result.
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;

            // Get now playing information from the service
            refreshPlaybackUi();

            // A paused session of this playlist starts the blinking time display at once, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null) titleBlinker.start();
            }

            // Give the service this playlist if it has none, or adopt the service's instance
            // when both hold the same playlist.
            if (playlist != null && audioService != null)
            {
                // An empty service playlist counts as none: the service takes this one from its
                // start with no resume pending.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePending(false);
                }
                else
                {
                    // Same playlist: the activity switches to the service's instance and gives it
                    // to the adapter too, so the list shows the service's current track; when the
                    // playlists differ, neither is changed here.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over plain autoplay of track 0;
                // both are cleared so the request runs once.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Modes are read after the service is known, since getShuffleMode and getRepeatMode
            // can fall back on it.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    // Audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; on connect it points the service at cache files by fixed
     * names, and on disconnect it clears its flag and cacheStateHolder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder sb = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio476056_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // audioCacheService keeps its last reference; only the flag and the holder are
            // cleared.
            cacheBound = false;
            cacheStateHolder = null;
        }
    };

    // Blinker to blink an indication that the playlist is paused.
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows or hides the current-time view according to titleVisible, then flips
            // it; a view not yet looked up skips the tick without flipping.
            if (Audio476056.this.timeCurrentView != null)
            {
                Audio476056.this.timeCurrentView.setVisibility(
                    titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    } );
    // Cache sync
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background pass that reconciles each playlist item's cache record with the files on disk
         * and with what AudioService is playing, returning a Boolean that says whether any record
         * changed so onPostExecute can redraw the list on the main thread. activity must be
         * assigned before execute, since doInBackground reads it at once.
         */
        Audio476056 activity;

        @Override
        protected final Object doInBackground(Object[] param)
        {
            // Set by any change to a cache record; becomes the task's result.
            boolean refresh = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Read once per pass; with caching disabled every fileExists check below is false.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service bound the pass also syncs playing, streaming and paused states;
                // the else branch only checks files.
                if (activity.audioService != null)
                {
                    // If the service is bound, we might be playing the currently loaded playlist.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // The item the service is playing, if it plays this playlist.
                    AudioItem playingItem = (playingThis ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The size is read once, and isCancelled is polled per item so onStop's
                    // cancel(true) ends the sweep between items.
                    int itemCount = activity.playlist.size();
                    for (int i=0; i < itemCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            // Compared with the service's current item, or with the empty item
                            // when the service plays another playlist.
                            boolean itemPlaying = item.isSameAs(playingItem);

                            // If this track is in the cache, check it here.
                            if (activity.audioCacheService.isDownloaded(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A pinned item stays pinned only while its cached file exists.
                                // fileExists is also false whenever the cache is disabled, so in
                                // that case the item is unpinned and refresh is set.
                                if (cacheItem.pinned)
                                {
                                    // This is a pinned item; check if the file still exists
                                    boolean fileExists = (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getCachedPath(
                                            cacheItem.fileName))).exists());
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item gets pinned if its file still exists,
                                    // otherwise its state is reset.
                                    boolean fileExists = (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getCachedPath(
                                            cacheItem.fileName))).exists());
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(path, true);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                            path, CacheItem.CacheState.NONE);
                                    // Refresh is set in both outcomes, so each downloaded,
                                    // unpinned record forces a redraw on every bound pass.
                                    refresh = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued records are started only while auto-download is on, and
                                // only for items that can be downloaded and are not live streams.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    // Auto-download is on, and the service hasn't started this
                                    // download yet.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThis || !itemPlaying))
                                {
                                    // A record still marked playing or streaming that is not the
                                    // service's current item of this playlist is demoted to
                                    // STOPPED; for example, track 2 still showing PLAYING after
                                    // the service moved to track 5 becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(
                                            path, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; when the service is in neither state its
                            // record is left as is.
                            if (playingThis && itemPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(path,
                                        CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Audio service isn't bound, so check all items to see if the audio file for
                    // each item exists in the cache folder. If not, make sure any caching state is
                    // reset.
                    int itemCount = activity.playlist.size();
                    for (int i=0; i < itemCount; i++)
                    {
                        // Same cancellation check as above; this loop only re-checks pins and
                        // downloaded files, as there is no service state to mirror.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            // If this track is in the cache, check it here.
                            if (activity.audioCacheService.isDownloaded(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.pinned)
                                {
                                    // This is a pinned item; check if the file still exists
                                    boolean fileExists = (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getCachedPath(
                                            cacheItem.fileName))).exists());
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item gets pinned if its file still exists,
                                    // otherwise its state is reset.
                                    boolean fileExists = (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getCachedPath(
                                            cacheItem.fileName))).exists());
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(path, true);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                            path, CacheItem.CacheState.NONE);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return refresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refresh = (Boolean)result;
            // Redraws only when the pass changed something, was not cancelled and the list still
            // exists.
            if (!isCancelled() && refresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Current cache pass; onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    // Builds the "listening to" text for sharing a track
    private String describeNowPlaying(AudioItem item)
    {
        // Starts empty so a null item yields an empty string, which both share paths replace with
        // text built from the app name.
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title Song with album A and artist B gives Song (A, B); with only a
                // year Y it gives Song (Y); with none of the three the parentheses are left out.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also get a space and their URI appended; local items do not.
                if (item.isRemote())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
            else
            {
                // Without a title the URI stands in, and without either the result stays empty.
                String path = item.uri;
                title = (path != null && path.length() > 0) ? item.uri : "";
            }
        }

        // Only non-empty text is wrapped in the listening_to format string.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }
    /**
     * Rebuilds the playlist through Audio476056_PlaylistManager: a builder with the fixed path,
     * current modes and this class name as id is handed over through setCurrentPlaylist, then an
     * EXPAND intent carries the resource array ids for files, titles, descriptions and types plus
     * the JSON file name, with saving after expansion on. The outcome arrives as
     * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING status, either of which hides the refresh
     * action shown here.
     */
    private void expandPlaylist()
    {
        // Start the expand service
        Intent expandIntent = new Intent("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio476056_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio476056/playlist_906517_495624_476056";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // The static handoff is set before startService runs, so it is in place when the intent is
        // sent.
        Audio476056_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio476056_track_files);
        expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio476056_track_titles);
        expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio476056_track_descriptions);
        expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio476056_track_types);
        expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
            "Audio476056_playlist.json");
        expandIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }
    /**
     * Saves the current playlist to the named JSON file through the manager, using the same static
     * handoff before the SAVE intent; PlaylistManagerReceiver takes no action on the resulting
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.action.SAVE", null,
            this, Audio476056_PlaylistManager.class);
        saveIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
            "Audio476056_playlist.json");
        Audio476056_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Attaches or updates the list adapter, restores the saved scroll position, then plays a
     * pending autoplay track if the service is free for it.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;

        // The adapter is created once with this activity as context, click listener and menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio476056));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the current list position
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        // listIndex comes from this activity's private preferences, written by savePlaybackState;
        // with no saved value it is row 0.
        if (state != null)
        {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Check if the current track should resume playback
        if (playlist != null && audioService != null)
        {
            boolean shouldPlayList = false;
            // Playback starts only when the service is stopped, or paused on a different playlist;
            // for example, a paused session of this same playlist stays paused rather than being
            // restarted.
            if (pendingAutoPlayTrack >= 0)
            {
                // Play the track requested by the starting intent.
                boolean servicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                shouldPlayList = audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlayingList);
                if (shouldPlayList) playTrackAt(pendingAutoPlayTrack);
                // Cleared whether or not it played, so a later adapter refresh does not retry it.
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // Plain autoplay follows the same rule for track 0.
                boolean servicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                shouldPlayList = audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlayingList);
                if (shouldPlayList)
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Reads the saved shuffle mode by name; since a default name is supplied, the playlist and
     * service fallbacks apply only when no preferences object is returned. An unknown stored name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Check if shared preferences contains a shuffle mode
        SharedPreferences sp = getAppPreferences();
        if (sp != null) mode =
            Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));

        // If no shuffle mode found, use the playlist's or the service's default
        if (mode == null)
        {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }
    /**
     * Repeat-mode counterpart of getShuffleMode, with the REPEAT_MODE key and OFF as the default
     * name; the same fallback and valueOf rules hold.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Check if shared preferences contains a repeat mode
        SharedPreferences sp = getAppPreferences();
        if (sp != null) mode =
            Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));

        // If no repeat mode found, use the playlist's or the service's default
        if (mode == null)
        {
            if (playlist != null) return playlist.repeatMode;
            if (audioService != null) return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }
    /**
     * Named preferences holding the shuffle and repeat modes, separate from the per-activity
     * getPreferences file that stores the list position and playback state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.brineria.mobilelegendsringtone.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Records the first fully visible row plus the playlist's playback state name and current
     * index; nothing is saved without a layout manager, and commit writes synchronously, so the
     * values are stored before the method returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, such as with an empty list, and
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null)
            {
                SharedPreferences.Editor edit = state.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    private void updatePlayPauseVisibility(boolean playing)
    {
        // The pause button shows only while playing and while the service holds this playlist; for
        // example, when another playlist plays, play stays visible here.
        playing = playing && isPlayingPlaylist();

        // Buttons are looked up here when not cached yet.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Tints the music controls: -1 means use the toolbar theme's foreground color, and any other
     * value becomes primaryColor directly.
     */
    private void applyThemeColors(int color)
    {
        // If no color was specified, resolve the default toolbar text color
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, primaryColor keeps its previous value.
            if (toolbarTheme != 0)
            {
                color = primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        }
        else primaryColor = color;

        // Secondary color is derived from the toolbar theme and the primary color.
        secondaryColor = primaryColor;
        // secondaryColor is the theme's inactive shade of primaryColor, or primaryColor itself
        // when the toolbar theme is unresolved.
        int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, toolbarTheme), primaryColor);
        }

        // Play, pause, prev, next, the title and both time labels take primaryColor; the shuffle
        // and repeat indicators take secondaryColor until updateShuffleIcon or updateRepeatIcon
        // recolor them by mode.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }
    private void setTrackTitle(String title)
    {
        // Stored before the view lookup, so the text is remembered even if the view does not exist
        // yet.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }
    private boolean isDifferentFromLastHtml(String html)
    {
        // Null input gives false; otherwise true unless it equals lastBadHtml, so while
        // lastBadHtml is null every non-null URI counts as different.
        return (html != null && !html.equals(lastBadHtml));
    }
    /**
     * Used when the app cannot write system settings: stores the request, then asks the user; OK
     * opens the system screen for this package with REQUEST_CODE_WRITE_SETTINGS, and
     * onActivityResult resumes the request if the permission was granted there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    // One listener serves both buttons, so the button code picks the branch;
                    // anything but OK drops the pending request.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio476056.this.pendingRingtoneType = -1;
                            Audio476056.this.pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brineria.mobilelegendsringtone"));
                            // The request code brings the answer back to onActivityResult, which
                            // checks canWrite again instead of reading the result code.
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        default:
                            Audio476056.this.pendingRingtoneType = -1;
                            Audio476056.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    Audio476056.this.pendingRingtoneType = -1;
                    Audio476056.this.pendingTrackIndex = -1;
                }
            });
    }
    /**
     * Second stage of a ringtone request: checks the storage permission and either asks for it or
     * starts the service. The ringtone type doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set; for example, a notification request
     * uses code 2 and resumes with TYPE_NOTIFICATION.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform advises an explanation first, a dialog comes before the request;
            // OK requests with the stored type as code, and anything else drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio476056.this.pendingRingtoneType = -1;
                                    Audio476056.this.pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions
                                    (
                                        Audio476056.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Audio476056.this.pendingRingtoneType
                                    );
                                    break;

                                default:
                                    Audio476056.this.pendingRingtoneType = -1;
                                    Audio476056.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            Audio476056.this.pendingRingtoneType = -1;
                            Audio476056.this.pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed: the request goes out directly with the type as its code.
                ActivityCompat.requestPermissions
                (
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        }
        else
        {
            // Permission already held: the local type maps to the RingtoneManager type, an unknown
            // type starts nothing, and the pending request is cleared either way.
            switch (type)
            {
                case RINGTONE_TYPE_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_TYPE_NOTIFICATION:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_TYPE_ALARM:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }
    private boolean canWriteSystemSettings()
    {
        // Before API 23 this returns true without a check, since Settings.System.canWrite exists
        // only from that level.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }
    /**
     * Fills the info dialog fields for items whose tags are not read, such as live streams and
     * assets that failed to open, and shows the dialog. The work is posted to handler so it runs
     * on the main thread even when called from another thread.
     */
    void showTrackInfo(final AudioItem item,
        final ShoutcastInfo shoutcastInfo)
    {
        // The fetch counts as finished as soon as this is called, before the posted work runs.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_CALCULATING_TRACK_INFO);
                String shoutcastText;
                // A null or empty() stream info shows only the item title; otherwise the stream's
                // song title follows after a blank line, and a status block lists online or
                // offline (status 0 means offline), listener counts, peak, maximum and bitrate,
                // one per line.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                }
                else
                {
                    String newline = System.getProperty("line.separator");
                    String songTitle = shoutcastInfo.getSongTitle();
                    trackInfoTitle = songTitle.length() > 0 ?
                        item.title + newline + newline + songTitle : item.title;
                    shoutcastText = getString(shoutcastInfo.status == 0 ?
                        R.string.metadata_status_offline : R.string.metadata_status_online) +
                        newline +
                        getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                        newline +
                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                        newline +
                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                        newline +
                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                trackInfoShoutcast = shoutcastText;
                // This path has no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastHtml(item.uri);
            }
        });
    }
    /**
     * Stops the blinker and forces the time view visible; it does nothing while the time view has
     * not been looked up.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && timeCurrentView != null)
        {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Polls the service position once a second while it plays: each run updates the seek bar and
     * time label, then reposts itself only if the service is still playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                // -1 means no position; the bar gets -1, which ProgressBar clamps to its minimum,
                // and the label shows 0:00.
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
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }
    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(text);
    }
    private boolean isPlayingPlaylist()
    {
        // True only when a service reference exists and its playlist is the same as this one by
        // isSamePlaylist; several control paths use it to choose between the service and the local
        // playlist.
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or with another playlist playing, the controls show an idle state:
            // disabled bar at 0, play button, 0:00 times and the no_track title, and the list is
            // redrawn.
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, no text was set, or it still
                // reads no_track, so an error or other status already shown stays.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1)
                    setTotalTimeText(TimeFormat.format(totalTime));
                else
                    setTotalTimeText("0:00");
                // Starts the once-a-second poll while playing.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // The listener is reinstalled on each refresh; only user drags act, seeking the
            // service only when it plays this playlist, while the time label follows the thumb in
            // either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }
    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds;
     * PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.action.LOAD", null,
            this, Audio476056_PlaylistManager.class);
        loadIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
            "Audio476056_playlist.json");
        loadIntent.putExtra("com.brineria.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    /**
     * Validates a ringtone request in order: external storage mounted, playlist present, index
     * valid, item not a live stream, and telephony present when the target is the ringtone; each
     * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type, and SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // An out-of-range index is treated like a missing item.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream())
            {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // A device without telephony can still set notification and alarm sounds.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            setRingtoneIntent.putExtra("com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);

            startService(setRingtoneIntent);
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its label string; callers here pass only the three handled
     * types, and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type)
    {
        int stringId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone menu entry and blocks ringtone requests.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Plays one track: the playlist's current index moves first so the list can mark it, then the
     * service takes this playlist and gets a play intent with TRACK_INDEX. Nothing is sent when
     * the adapter has no item at that index or no service reference exists.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResumePending(false);

        Intent service = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        service.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", index);
        startService(service);

        // Dropping the cached title view makes the next refreshPlaybackUi rewrite the title from
        // the service.
        trackTitleView = null;
        // When not bound, binding here lets onServiceConnected refresh the controls; otherwise
        // they refresh now.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles OK and Cancel; back or an outside touch reaches cancelListener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text and reused for every later message.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Applies a shuffle mode to both the local and the service playlist, updates the icon, saves
     * the mode and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Shuffling reorders the local playlist at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled separately only when it does not have the same
                // items as the local one; with the same items it is left as is.
                if (playlist == null || !servicePlaylist.hasSameItems(playlist)) servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the setting into shared preferences for later.
        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null)
            {
                // Stored by enum name, which getShuffleMode reads back with valueOf.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL resets the icon and tints it inactive, SHUFFLE keeps the drawable and tints
        // it active, and any other mode falls back to the inactive look.
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Sets the repeat mode on the service and the playlist, updates the indicator, saves it under
     * REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (status != null && status.length() > 0) showToast(status);
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS
        // the repeat icon active; each handled case ends with the tint applied after the switch.
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            int color = secondaryColor;

            switch (repeatMode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Yields audio_event, the category the analytics blocks compute.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Expands the refresh item's action view now if the menu exists; otherwise remembers the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        boolean pending = true;
        if (refreshMenuItem != null)
        {
            pending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // If the action is not yet created, show it when it is.
        progressPending = pending;
    }
    /**
     * Collapses the action view if present and drops any remembered request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }
    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void applyPlaylistFromService(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service, carrying over its current track. When the service
        // holds a playlist that does not match the activity's, the handover goes on only if it is
        // the same playlist as newPlaylist; the service's current index is kept if it still points
        // at the service's current item, else that item is searched for. For example, if the index
        // no longer points at it and newPlaylist holds the item at index 5, index 5 becomes
        // current.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // The lookup falls back to a URI match when the item itself is not
                            // found.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the handover goes on and the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no service playlist the new one is handed over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the fixed string material.
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio476056_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The settings screen's result code is ignored: the permission is checked again, and if
     * granted a stored request continues with the storage check in setRingtoneWithPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
            {
                if (canWriteSystemSettings())
                {
                    // Both values must still be set; a cleared request is not resumed.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }
        // The base class still receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes music control taps by view id. Play hands the playlist to the service and plays its
     * current index, or 0 with no playlist; pause and stop send the service's actions; prev and
     * next go to the service when it plays this playlist and otherwise only move the local cursor
     * and redraw the list; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play)
        {
            // Play needs a service reference; without one the tap is ignored.
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent service = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            service.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX",
                (playlist != null) ? playlist.getCurrentIndex() : 0);
            // Player type 0 matches the value onStart and the download-and-play intent send.
            service.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
            startService(service);

            if (trackingEnabled)
            {
                String category = analyticsEventName();
                String eventActivity = Audio476056.this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause)
        {
            if (audioService == null) return;
            Intent service = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(service);
            return;
        }
        if (id == R.id.stop)
        {
            if (audioService == null) return;
            Intent service = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(service);
            return;
        }
        if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent service = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(service);
            }
            else if (playlist != null)
            {
                // Without the service on this playlist, prev and next only move the local
                // playlist's cursor and nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent service = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(service);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle)
        {
            String status = null;
            Playlist.ShuffleMode oldMode = getShuffleMode();
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            switch (oldMode)
            {
                case SEQUENTIAL:
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                    break;
                default:
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                    break;
            }
            setShuffleMode(newMode, status);
            return;
        }
        if (id == R.id.indicator_repeat)
        {
            String status = null;
            Playlist.RepeatMode oldMode = getRepeatMode();
            Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast; an
            // unexpected mode changes nothing.
            switch (oldMode)
            {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    status = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    status = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    status = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(newMode, status);
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the index of the track the menu was opened for.
        final int trackIndex = item.getItemId();

        // An id of -1 carries no track, so the base class handles it.
        if (trackIndex == -1) return super.onContextItemSelected(item);

        // The group id picks the action; every handled group returns true even when its feature is
        // disabled or nothing is done.
        switch (item.getGroupId())
        {
            case GROUP_ID_RINGTONE:
                if (this.ringtoneMenuEnabled)
                {
                    // The system-settings check comes first; the storage permission check follows
                    // inside setRingtoneWithPermission.
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(RINGTONE_TYPE_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE,
                            trackIndex);
                    return true;
                }
                return true;
            case GROUP_ID_NOTIFICATION:
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(RINGTONE_TYPE_NOTIFICATION,
                            trackIndex);
                    else
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION,
                            trackIndex);
                    return true;
                }
                return true;
            case GROUP_ID_ALARM:
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(RINGTONE_TYPE_ALARM, trackIndex);
                    else
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM,
                            trackIndex);
                    return true;
                }
                return true;
            case GROUP_ID_SHARE:
                if (this.shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if (item1 != null)
                        {
                            // The selected track's text, or the app name when it yields none, goes
                            // out in a plain-text ACTION_SEND intent.
                            String nowPlaying =
                                    describeNowPlaying(item1);

                            if (nowPlaying.length() == 0)
                            {
                                // AppInfo.getAppName also takes the accent color.
                                String appName = AppInfo.getAppName(this, accentColor);
                                nowPlaying =
                                        getString(R.string.listening_to,
                                            appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                            Toast
                                        .makeText(this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                    }
                    else
                        Toast
                                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();

                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                        return true;
                    }
                    return true;
                }
                return true;

            case GROUP_ID_INFO:
                if (this.playlist != null)
                {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();
                        // Storing the item before showDialog lets the progress dialog's
                        // onPrepareDialog start the fetch for it.
                        this.pendingTrackItem = item1;
                        this.showDialog(DIALOG_CALCULATING_TRACK_INFO);
                    }
                }
                return true;
            case GROUP_ID_SET_PLAYING_PAUSED:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause applies only if the service plays this playlist and the chosen track
                    // is its current one; otherwise nothing is sent.
                    boolean pause = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (pause) pause = playlist.isCurrentIndex(trackIndex);
                    if (pause)
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(service);
                    }
                }
                return true;
            }
            case GROUP_ID_SET_PLAYING_STOPPED:
            {
                if (audioService != null && playlist != null)
                {
                    // Stop follows the same rule as pause.
                    boolean stop = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (stop) stop = playlist.isCurrentIndex(trackIndex);
                    if (stop)
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(service);
                    }
                }
                return true;
            }
            case GROUP_ID_SET_PLAYING_PLAY_FROM_BEGINNING:
            {
                if (audioService != null && playlist != null)
                {
                    boolean modified = false;
                    boolean servicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the track being played the service seeks to 0 and any cached progress
                    // resets; for another track only cached progress resets, which needs the bound
                    // cache service; either change redraws the list.
                    if (servicePlayingList && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        modified = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        modified = true;
                    }
                    if (modified)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case GROUP_ID_CACHE_DOWNLOAD_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    // Only downloadable, non-live items are fetched; others are ignored without a
                    // message.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        // The play intent for after the download names the track, player type,
                        // playlist id, manager prefix and title, plus a nested PendingIntent for
                        // the manager's load intent; each PendingIntent gets a fresh request code
                        // from IdGenerator, so the system does not return an earlier equal one
                        // still holding old extras.
                        int eventIndex = IdGenerator.next();
                        Playlist currentList = playlist;
                        String currentTitle = item1.title;
                        Intent eventIntent = new Intent(
                            "com.brineria.mobilelegendsringtone.audio.action.PLAY", null, this, AudioService.class);
                        eventIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TRACK_INDEX", trackIndex);
                        eventIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                            eventIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_ID",
                                currentList.id);
                        eventIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio476056_PlaylistManager.getActionPrefix());
                        if (currentTitle != null && !currentTitle.isEmpty())
                            eventIntent.putExtra("com.brineria.mobilelegendsringtone.extra.TITLE", currentTitle);
                        Intent loadIntent = Audio476056_PlaylistManager.createLoadIntent(
                            this, "Audio476056_playlist.json");
                        eventIntent.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(
                            this, eventIndex, eventIntent, 0);
                        // A null PendingIntent shows an error toast instead of downloading.
                        if (playIntent != null)
                        {
                            // A bound cache service starts the download directly with the play
                            // intent; otherwise a DOWNLOAD intent with AUTOPLAY set and the play
                            // intent starts the service.
                            if (audioCacheService != null)
                                audioCacheService.download(item1.uri, false, true, playIntent);
                            else
                            {
                                Intent service = new Intent(
                                    "com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item1.uri);
                                service.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", true);
                                service.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT",
                                    playIntent);
                                startService(service);
                            }

                            if (trackingEnabled)
                            {
                                String category = analyticsEventName();
                                String eventActivity = this.getActivityTitleForAnalytics();
                            }
                        }
                        else
                            Toast.makeText
                            (
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            }
            case GROUP_ID_CACHE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        // Plain download without autoplay, through the bound service or a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(item1.uri);
                        else
                        {
                            Intent service = new Intent(
                                "com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item1.uri);
                            service.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                return true;
            }
            case GROUP_ID_CACHE_ABORT_DOWNLOAD:
            {
                // Aborting needs the bound cache service; without it the request is dropped.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null)
                        audioCacheService.cancelDownload(item1.uri);
                }
                return true;
            }
            case GROUP_ID_CACHE_DELETE_FILES:
            {
                if (playlist != null)
                {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        // Deletion goes through the bound service when available, else through a
                        // DELETE intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(item1.uri);
                        }
                        else
                        {
                            Intent service = new Intent(
                                "com.brineria.mobilelegendsringtone.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", item1.uri);
                            startService(service);
                        }
                    }
                }
                return true;
            }
            // Both track groups play the chosen track.
            case GROUP_ID_TRACK_INDEX:
            case GROUP_ID_TRACK_POSITION:
            {
                playTrackAt(trackIndex);

                if (trackingEnabled)
                {
                    String category = analyticsEventName();
                    String eventActivity = this.getActivityTitleForAnalytics();
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onTrackSelected(int index)
    {
        // Negative indices mean no track and are ignored.
        if (index < 0) return;

        playTrackAt(index);

        if (trackingEnabled)
        {
            String category = analyticsEventName();
            String eventActivity = this.getActivityTitleForAnalytics();

        }
    }

    /**
     * Builds a track's context menu: every entry's item id is the track index so
     * onContextItemSelected can recover it, and the group id names the action. An invalid index or
     * missing playlist leaves the menu empty, the info entry appears only for a real item, and the
     * ringtone entry only with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist == null || !playlist.isValidIndex(itemIndex))
            return;

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            MenuItem infoItem = menu.add(GROUP_ID_INFO, itemIndex, 0,
                R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.ringtoneMenuEnabled && hasTelephony())
        {
            MenuItem ringtoneItem = menu.add(GROUP_ID_RINGTONE, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled)
        {
            MenuItem notificationItem = menu.add(GROUP_ID_NOTIFICATION, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled)
        {
            MenuItem alarmItem = menu.add(GROUP_ID_ALARM, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled)
        {
            MenuItem shareItem = menu.add(GROUP_ID_SHARE, itemIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the two managed dialogs. The track info view is inflated per dialog instance and
     * kept in trackInfoView for onPrepareDialog, and OK and cancel clear showingTrackInfo. The
     * progress dialog's cancel aborts the fetch, clears its state and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_CALCULATING_TRACK_INFO:
            {
                // Indeterminate progress dialog; the fetch itself starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_CALCULATING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills dialogs just before they appear. For track info, each of the artist, album, year,
     * stream and description sections shows its heading, divider and text only when its value is
     * non-empty. For the progress dialog, it starts the fetch that fits the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filling happens only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Example: an empty artist hides the artist heading, divider and text
                    // together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            // The saved scroll offset is posted so it applies after the new text
                            // has been laid out.
                            if (scrollView != null) scrollView.post(new Runnable()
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_CALCULATING_TRACK_INFO:
            {
                // The item set by the context menu or restored from saved state; null leads to the
                // failure task below.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live streams fetch stream metadata only when their URI differs from
                        // lastBadHtml; otherwise showTrackInfo gets ShoutcastInfo.empty().
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            MetadataFetchTask.Callback metadataCallback =
                                new ShoutcastDialogCallback(this, item);

                            // The task is stored so cancelling the progress dialog or destroying
                            // the activity can cancel it.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    // Kept set while the fetch runs so onSaveInstanceState can store it.
                    pendingTrackItem = item;
                    TrackInfoCallback infoCallback =
                        new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo audioInfo)
                            {
                                // The callback clears the fetch state, removes the progress dialog
                                // and fills the info fields from the tags, with title and
                                // description taken from the item.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_CALCULATING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = audioInfo.artist;
                                trackInfoAlbum = audioInfo.album;
                                trackInfoYear = audioInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                    // Assets are opened as a file descriptor at the playlist folder joined with
                    // the URI; for example, folder tracks and URI a.mp3 open tracks/a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which the catch below handles.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog shows without tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                            return;
                        }
                    }
                    // Any other item is read from its URI by a remote fetch.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] {item.uri});
                    return;
                }
                // With no item the failure task is posted instead.
                if (handler != null) handler.post(new TrackInfoFailedTask(this));
            }
            break;
        }
    }

    /**
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when needRefresh is set, replaying a refresh indicator requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        if (needRefresh)
        {
            // Cached so showRefreshAction can expand it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles options items; handled records whether the base class still needs to see the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Shuffle choices are applied and then still passed to the base class, since
                // handled is cleared.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they go to the base class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else handled = false;
                break;
            case R.id.share:
            {
                String nowPlaying = "";
                // Sharing prefers the service's now-playing text unless it is empty or no_track,
                // adding the stream URI for a remote item; without a current service track it
                // describes the playlist's current item; failing both, it falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack())
                {
                    String audioServiceTitle = audioService.getNowPlayingText();
                    if (audioServiceTitle != null && audioServiceTitle.length() > 0 &&
                        !audioServiceTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, audioServiceTitle);
                    }
                    AudioItem audioServiceItem = audioService.getCurrentItem();
                    if (audioServiceItem != null && audioServiceItem.isRemote())
                    {
                        String streamUri = audioServiceItem.uri;
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += streamUri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                if (trackingEnabled)
                {
                    String category = analyticsEventName();
                    String eventActivity = this.getActivityTitleForAnalytics();

                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(service);
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) return true;
            return false;
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and menu state, then obtains the
     * playlist: when the manager is idle, an expandable playlist is loaded from its saved file and
     * any other is built directly from the resource arrays; when the manager is busy, the activity
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio476056_activity_title);

        // The controls stub is inflated before any control lookup, since the buttons exist only
        // after inflation.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubInflated = stub.inflate();
            // inflate returns the inflated view; a null result hides the stub.
            if (stubInflated == null) stub.setVisibility(View.GONE);
        }

        // Play and pause buttons are cached in fields; the other controls are only wired.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset accent color.
        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        // Set when restored state shows or is fetching track info
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Track info is being restored when the dialog was open or a fetch was under way; if
            // the expandable playlist is loaded below, it then gets a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            // Menu state is restored so the refresh indicator and entry come back once the menu is
            // built.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent names no track.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // Only when the manager is not already loading or expanding does this start decide how to
        // obtain the playlist.
        if (!Audio476056_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio476056_track_types,
                R.array.Audio476056_track_files);
            if (playlistExpandable)
            {
                this.needRefresh = true;
                // Maximum age of one day, unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ?
                    86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved modes and this class name as id, and shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio476056/playlist_906517_495624_476056";
                Playlist.PlaylistBuilder resourceExpander = expander.addTracks(
                    this,
                    R.array.Audio476056_track_files,
                    R.array.Audio476056_track_titles,
                    R.array.Audio476056_track_descriptions,
                    R.array.Audio476056_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A playlist is being loaded or expanded already.
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these; after recreation the restored values stand.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio476056_track_types,
                    R.array.Audio476056_track_files);
            }
            // An expansion in progress shows the refresh indicator until its broadcast arrives.
            if (Audio476056_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads a content ad into its layout slot; onDelayedAdLoad repeats this.
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // Theme colors first; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Persists the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();

        this.retainingInstance = false;
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode shuffleMode = null;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the off entry, and any other mode the on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request whose code is the ringtone type; a grant starts the
     * service for pendingTrackIndex, and every outcome, including codes passed to the base class,
     * clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_TYPE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(this.pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(this.pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_TYPE_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed by the
     * manager's saved status: EXPANDED triggers another expansion and SAVED a load with the max
     * age onCreate uses when nothing is being restored.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status =
                Audio476056_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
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
        // Marks a retained configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, the pending fetch item, the menu flags and the status text
     * under the keys onCreate reads back; the dialog's scroll offset is captured from the live
     * view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The offset is also kept in the field.
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService unless a binding exists or is under way, registers the three local
     * receivers if absent, and refreshes the controls, which show the idle state while no service
     * reference exists.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent service = new Intent("com.brineria.mobilelegendsringtone.audio.action.START",
                null, this, AudioService.class);
            service.putExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            // The five service actions AudioServiceReceiver handles.
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED");
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.brineria.mobilelegendsringtone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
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
            // The manager's result actions, each handled in PlaylistManagerReceiver.
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds the service, unregisters the receivers, drops cached views and hides the
     * refresh indicator.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable &&
            !Audio476056_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling lets a running cache pass stop between items.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only binding was requested matches the earlier bindService call.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        // Dropping these forces fresh lookups after the next start.
        trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor)
    {
        // A dark muted color of -1 leaves the controls' background alone; the light vibrant color
        // is passed on regardless, and -1 there falls back to the theme color.
        if (darkMutedColor != -1)
        {
            toolbarColor = darkMutedColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for this activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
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
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent source)
        {

        }
    }

    /**
     * Reacts to manager results: a loaded or expanded playlist replaces the activity's, NOT_LOADED
     * starts an expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent source)
        {
            String action = source.getAction();
            boolean serviceConnected = (audioService != null);
            if ("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so the service gets the new list only
                // if it had none or held this activity's previous playlist.
                boolean connectToService = (serviceConnected &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio476056_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    // The loaded list takes the modes stored in preferences, not any it carried.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromService(playlist);

                    refreshPlaylistAdapter();

                    Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                    updateShuffleIcon(newShuffleMode);

                    Playlist.RepeatMode newRepeatMode = getRepeatMode();
                    updateRepeatIcon(newRepeatMode);

                    // A loaded playlist is saved straight back, then the controls are refreshed
                    // against it.
                    savePlaylist();

                    if (connectToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // If this playlist is playing and paused, show an indication that
                    // it is paused.
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // Same paused indication as in onServiceConnected.
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as a load, without saving or refreshing the controls; the
                // expansion request already asked the manager to save.
                boolean connectToService = (serviceConnected &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio476056_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromService(playlist);

                    refreshPlaylistAdapter();

                    Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                    updateShuffleIcon(newShuffleMode);

                    Playlist.RepeatMode newRepeatMode = getRepeatMode();
                    updateRepeatIcon(newRepeatMode);

                    if (connectToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // An expansion has finished, so the indicator is hidden.
                hideRefreshAction();
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = source.getStringExtra(
                    "com.brineria.mobilelegendsringtone.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            // Only expansion errors hide the indicator; loading and saving errors
                            // take no action.
                            hideRefreshAction();

                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring every one of them while the service
     * is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent source)
        {
            String action = source.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.brineria.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = source.getStringExtra("com.brineria.mobilelegendsringtone.extra.STATE");
                int playerType = source.getIntExtra("com.brineria.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                // A null state throws NullPointerException and an unknown name
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                    {
                        if (audioService != null) Audio476056.this
                            .setTrackTitle(audioService.getNowPlayingText());
                        Audio476056.this.updatePlayPauseVisibility(true);
                        Audio476056.this.stopTitleBlink();
                        if (Audio476056.this.seekBar != null) Audio476056.this.seekBar.setProgress(0);
                        Audio476056.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing refreshes everything, which restarts the position poll.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        Audio476056.this.updatePlayPauseVisibility(true);
                        Audio476056.this.stopTitleBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        Audio476056.this.updatePlayPauseVisibility(false);
                        if (Audio476056.this.titleBlinker != null)
                            Audio476056.this.titleBlinker.start();
                        break;
                    case Stopped:
                    {
                        // Looked up again because onStop may have dropped the bar.
                        if (Audio476056.this.seekBar == null)
                        {
                            Audio476056.this.seekBar =
                                    (SeekBar)Audio476056.this.findViewById(R.id.seekbar);
                        }
                        if (Audio476056.this.seekBar != null) Audio476056.this.seekBar.setProgress(0);
                        Audio476056.this.setCurrentTimeText("0:00");
                        Audio476056.this.updatePlayPauseVisibility(false);
                        stopTitleBlink();

                        // If there is already a track title showing that isn't the no track title,
                        // clear it.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            if ("com.brineria.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position counts as 0.
                    int seekPosition = source
                        .getIntExtra("com.brineria.mobilelegendsringtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.brineria.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = source
                    .getStringExtra("com.brineria.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked when the service is stopped
                // and a real status is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.brineria.mobilelegendsringtone.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changes take no action here.
                return;
            }
            if ("com.brineria.mobilelegendsringtone.broadcast.ERROR".equals(action))
            {
                // Errors replace the title; statusText keeps the message, so refreshPlaybackUi
                // leaves it in place.
                String errorMessage = source
                    .getStringExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
                return;
            }
        }
    }

    /**
     * Ids for the managed dialogs shown with showDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_CALCULATING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Permission request codes for the ringtone types
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    // Context menu groups
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * The item id of each menu entry carries the track index, so these group ids alone say which
     * action was chosen.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_INFO = 6;
    private static final int GROUP_ID_CACHE_DOWNLOAD_PLAY = 11;
    private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE_ABORT_DOWNLOAD = 13;
    private static final int GROUP_ID_TRACK_INDEX = 14;
    private static final int GROUP_ID_TRACK_POSITION = 15;
    private static final int GROUP_ID_SET_PLAYING_PAUSED = 16;
    private static final int GROUP_ID_SET_PLAYING_STOPPED = 17;
    private static final int GROUP_ID_SET_PLAYING_PLAY_FROM_BEGINNING = 18;
    private static final int GROUP_ID_CACHE_DELETE_FILES = 19;
}
