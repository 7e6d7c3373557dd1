/*
 * Drives each screen activity the way the app starts it and checks what a user would see. Rows
 * come from that screen's resource arrays, and the player controls act on the audio service. The
 * tests also cover the shuffle and repeat preferences, sharing, the ringtone and notification menu
 * items with their permission steps, and the track-info dialog across rotation. A ServiceHost
 * built before the activity gives the tests host.audio. Every step that may reach a service is
 * followed by host.deliver() before state is read.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every screen's jobs, through the screen as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    // Context menu groups, as the screens number them.
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_INFO = 6;

    /** How a test hands a screen the item whose track info it asks for, as its context menu does. */
    interface PendingItem {
        /**
         * The screens keep the pending track-info item in fields with different names, so each
         * parameter row supplies a lambda that casts the screen and sets its own field.
         */
        void set(Activity screen, AudioItem item);
    }

    /**
     * Each screen, whether its track-info dialog shows the file's metadata (artist, album, year),
     * and its pending track-info item.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row gives the screen class, whether its track-info dialog fills in artist, album
        // and year from the file, and the setter for its pending item.
        return Arrays.asList(new Object[][] {
                {Audio476056.class, true, (PendingItem) (a, item) -> ((Audio476056) a).pendingTrackItem = item},
                {Audio476058.class, false, (PendingItem) (a, item) -> ((Audio476058) a).pendingTrackItem = item},
                {Audio476060.class, false, (PendingItem) (a, item) -> ((Audio476060) a).mGettingTrackInfoItem = item},
                {Audio476062.class, true, (PendingItem) (a, item) -> ((Audio476062) a).pendingTrackInfoItem = item},
                {Audio476081.class, true, (PendingItem) (a, item) -> ((Audio476081) a).pendingItem = item},
                {Audio476089.class, false, (PendingItem) (a, item) -> ((Audio476089) a).pendingItem = item},
                {Audio476091.class, true, (PendingItem) (a, item) -> ((Audio476091) a).pendingTrackItem = item},
        });
    }

    private final Class<? extends Activity> screen;
    private final boolean showsFileMetadata;
    private final PendingItem pendingItem;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;
    private String[] descriptions;

    public ScreensTest(Class<? extends Activity> screen, boolean showsFileMetadata, PendingItem pendingItem) {
        this.screen = screen;
        this.showsFileMetadata = showsFileMetadata;
        this.pendingItem = pendingItem;
    }

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so their results are in place when the
        // triggering action returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost(app);
        // The arrays are looked up by screen name, e.g. Audio476058_track_titles, so each screen
        // is checked against its own resources.
        titles = array("_track_titles");
        descriptions = array("_track_descriptions");
        // A GSM phone type means telephony is present; the ringtone test later switches it off.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // setup() takes the activity through create, start and resume, so views and menus exist
        // before any test step.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.deliver();
    }

    @After
    public void tearDown() {
        // Clears the inline executor and the data-source transform, so later tests do not inherit
        // them.
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
    }

    private String[] array(String suffix) {
        // A missing array name gives id 0, which makes getStringArray throw instead of returning
        // an empty list.
        int id = app.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", app.getPackageName());
        return app.getResources().getStringArray(id);
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A 1080x1920 layout makes the RecyclerView bind its view holders; only rows that fit are
        // bound, and others come back as null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    /**
     * The row fills a fresh menu, as a long press would, so each call reflects the current
     * telephony setting.
     */
    private ContextMenuBuilder contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group, or null, which the ringtone test uses to show that an
     * item is absent.
     */
    private MenuItem menuItem(ContextMenuBuilder menu, int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int index, int groupId) {
        activity.onContextItemSelected(menuItem(contextMenu(index), groupId));
        host.deliver();
    }

    /**
     * Sets the app-op mode for WRITE_SETTINGS, which a screen sees when it checks whether it may
     * change system settings.
     */
    private void canWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Takes and removes the next started activity, so each share must start exactly one SEND
     * intent, in order.
     */
    private String sharedText() {
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void rotate() {
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller recreates the screen, and the field is replaced so later lookups use the
        // new instance.
        activity = controller.configurationChange(landscape).get();
    }

    @Test
    public void rowsShowTheArrayTitles() {
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        row(1).performClick();
        host.deliver();

        assertTrue(host.audio.isPlaying());
        assertEquals(titles[1], host.audio.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        // The total time is shown as minutes and seconds, 0:03 here.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Along with the service, the title bar, time, play/pause buttons and the row's activated
        // state all follow the tapped row.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void theControlsActOnTheService() {
        row(0).performClick();
        host.deliver();

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals(titles[1], host.audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], host.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands in for a drag. The range check allows up
        // to 500 ms of playback after the seek to 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.deliver();
        assertTrue(host.audio.getPosition() >= 2000 && host.audio.getPosition() < 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndPreference() {
        // One preferences file serves every screen, so each parameter reads the same keys.
        android.content.SharedPreferences preferences =
                app.getSharedPreferences("com.brineria.mobilelegendsringtone.AudioActivity", Context.MODE_PRIVATE);
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        // The filter with shuffle off is kept, so the test can see that turning shuffle on changes
        // it and the menu's off item restores an equal one.
        android.graphics.ColorFilter offFilter = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertFalse(offFilter.equals(shuffle.getColorFilter()));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(offFilter, shuffle.getColorFilter());

        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // The first click sets ONE_TRACK with the repeat-one icon, the second sets ALL_TRACKS with
        // the plain repeat icon, and the menu item goes straight back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheListeningToText() {
        row(0).performClick();
        host.deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The options-menu share uses the playing track's title. The context-menu share of row 1
        // only needs to start with that text.
        assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText());

        choose(1, GROUP_ID_SHARE);
        assertTrue(sharedText().startsWith(app.getString(R.string.listening_to, titles[1])));
    }

    @Test
    public void ringtoneIsOfferedOnlyWithTelephony() {
        assertNotNull(menuItem(contextMenu(0), GROUP_ID_RINGTONE));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, the ringtone item disappears but the notification item stays.
        assertNull(menuItem(contextMenu(0), GROUP_ID_RINGTONE));
        assertNotNull(menuItem(contextMenu(0), GROUP_ID_NOTIFICATION));
    }

    @Test
    public void notificationSoundFollowsThePermissionFlows() {
        // Refused settings access makes the screen show a dialog instead of setting anything.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(1, GROUP_ID_NOTIFICATION);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, GROUP_ID_NOTIFICATION);
        // With settings allowed but storage denied, the screen asks for the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(menuItem(contextMenu(1), GROUP_ID_NOTIFICATION));
        // With both allowed, the screen starts SetRingtoneService with the row's item. The default
        // of 0 differs from TYPE_NOTIFICATION, so a missing type extra fails.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(titles[1], ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void trackInfoShowsTheItemAndItsMetadataAndSurvivesRotation() {
        // Every file-descriptor source maps to the key "asset", so the artist added under that key
        // is returned for whichever asset track is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tester");

        choose(0, GROUP_ID_INFO);
        host.deliver();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(descriptions[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        if (showsFileMetadata) {
            assertEquals("The Tester", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        } else {
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
        // No album was added, so the album line is hidden on every screen.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        rotate();
        // Idling the main looper lets the recreated screen bring its dialog back before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoAskedForWhileTheListLoadsSurvivesRotation() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        List<Runnable> tasks = new ArrayList<>();
        // Queued tasks are held instead of run, so the work started by the choice is still pending
        // when the screen rotates.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        choose(0, GROUP_ID_INFO);
        // The tasks queued by the choice are dropped; only those started by the recreated screen
        // run below.
        tasks.clear();
        // Writing LOADING into this screen's manager preferences makes the recreated screen see a
        // list load in progress.
        app.getSharedPreferences("com.brineria.mobilelegendsringtone." + screen.getSimpleName() + ".PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();

        rotate();
        // What Android's restore of the open progress dialog does: create it, then prepare it.
        activity.showDialog(3);
        // Running the held tasks after the dialog restore shows that the dialog still gets the
        // pending item's title.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aStatusServerThatAnsweredABadPageIsNotAskedAgain() throws Exception {
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", 200, "text/html", "<html><body>Not here</body></html>".getBytes("UTF-8"))) {
            // The live row's stream is on the test server, where the only served page is HTML with
            // no status in it.
            AudioItem live = new AudioItem(server.url("/stream"), "On Air", "A live row", AudioItem.TrackType.LIVE);
            for (int ask = 0; ask < 2; ask++) {
                // The pending item is set as the context menu would set it, and then the same
                // dialog id is shown directly.
                pendingItem.set(activity, live);
                activity.showDialog(3);
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertEquals("On Air", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                // The stream-status line stays hidden, since the page gave no usable status.
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.dismiss();
            }
            // Two dialogs but one request: after the bad answer, the screen does not ask that
            // server again.
            assertEquals(1, server.requests);
        }
    }
}
