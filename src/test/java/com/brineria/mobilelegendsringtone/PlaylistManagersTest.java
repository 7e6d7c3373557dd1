/*
 * Tests each screen's playlist manager by sending it the same intents the screens send, without
 * going through the service's queue. For each screen name, setUp looks up that screen's manager
 * class by reflection and builds the service. It also starts a recorder for the manager's five
 * broadcasts and clears the static map of playlists handed to AudioService. The tests then call
 * onHandleIntent directly and check three things: the broadcasts, the status as the screens read
 * it and as the preferences file stores it, and the manager's current playlist.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each playlist manager, driven by the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share this one prefix for every manager, while action and broadcast names carry
     * the screen name through prefix.
     */
    private static final String EXTRA = "com.brineria.mobilelegendsringtone.PlaylistManager.extra.";
    private static final String FILE = "tones.json";

    /**
     * The "{0}" label names each run after its screen, so a failure shows which manager broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"Audio476056"}, {"Audio476057"}, {"Audio476058"}, {"Audio476059"},
                {"Audio476060"}, {"Audio476062"}, {"Audio476064"}, {"Audio476081"}, {"Audio476089"},
                {"Audio476091"}});
    }

    private final String screen;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private Class<?> manager;
    private IntentService service;
    private BroadcastRecorder recorder;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
        // The prefix ends with a dot, so for Audio476056 a load action is
        // "com.brineria.mobilelegendsringtone.Audio476056.PlaylistManager.action.LOAD".
        this.prefix = "com.brineria.mobilelegendsringtone." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        // The class name is the screen name plus "_PlaylistManager"; a screen without one fails
        // setUp with ClassNotFoundException.
        manager = Class.forName("com.brineria.mobilelegendsringtone." + screen + "_PlaylistManager");
        // The same service instance receives both onHandleIntent calls and the CANCEL sent through
        // onStartCommand.
        service = Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
        recorder = new BroadcastRecorder(context, prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // handedOver is static, so entries left by an earlier test would otherwise satisfy or
        // spoil this test's assertSame and isEmpty checks.
        AudioService.handedOver.clear();
    }

    /** A static of the manager; the managers name some of them differently. */
    private Object callStatic(String name, String otherName, Class<?>[] types, Object... args) throws Exception {
        Method method;
        try {
            method = manager.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException e) {
            method = manager.getDeclaredMethod(otherName, types);
        }
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        callStatic("setCurrentPlaylist", "setLoadedPlaylist", new Class<?>[] {Playlist.class}, playlist);
    }

    private Playlist getPlaylist() throws Exception {
        return (Playlist) callStatic("getCurrentPlaylist", "getLoadedPlaylist", new Class<?>[0]);
    }

    /** The status both as the screens read it and as the preferences file holds it. */
    private void assertStatus(PlaylistStatus expected) throws Exception {
        // The preferences file name is the prefix without its trailing dot, and its STATUS key
        // holds the enum's name. Comparing both catches a manager whose getter and stored value
        // disagree.
        assertEquals(expected, callStatic("readStatus", "getStatus", new Class<?>[] {ContextWrapper.class}, context));
        assertEquals(expected.name(), context.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    private Intent intent(String action) {
        // The explicit component makes the intent address this manager class, not just carry the
        // action.
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    /**
     * Every manager gets Audio476056's four resource arrays, so the three file names and the
     * "Beep" title asserted below are the same for each parameter.
     */
    private Intent expandIntent() {
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio476056_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio476056_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio476056_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio476056_track_types);
        return expand;
    }

    /**
     * onHandleIntent runs on the calling thread, so all broadcasts and state changes are in place
     * when handle returns.
     */
    private void handle(Intent intent) throws Exception {
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    private String broadcast(String name) {
        return prefix + "broadcast." + name;
    }

    /**
     * The playlist has no tracks but has all four metadata fields set, so the test can check that
     * expanding keeps them.
     */
    private static Playlist base() {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio476056", "Tones").build();
        playlist.sourceUrl = "source";
        playlist.category = "category";
        playlist.author = "author";
        playlist.artworkUrl = "artwork";
        return playlist;
    }

    @Test
    public void expandSavesAndLoadHandsTheListToAudioService() throws Exception {
        setPlaylist(base());
        Intent expand = expandIntent();
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes one intent both expand and save: EXPANDED must come before
        // SAVED, and the status ends as SAVED rather than an expanding state.
        handle(expand);

        assertEquals(Arrays.asList(broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED")), recorder.actions());
        assertEquals("Audio476056", recorder.last(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertStatus(PlaylistStatus.SAVED);
        Playlist expanded = getPlaylist();
        // The manager hands AudioService the very instance it keeps as current, not a copy.
        assertSame(expanded, AudioService.handedOver.get("Audio476056"));
        assertEquals(Arrays.asList("audio476056_chime.wav", "audio476056_beep.wav", "audio476056_ping.wav"),
                Arrays.asList(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2)));
        assertEquals("Beep", expanded.getItem(1).title);
        assertEquals(Arrays.asList("source", "category", "author", "artwork"),
                Arrays.asList(expanded.sourceUrl, expanded.category, expanded.author, expanded.artworkUrl));
        assertTrue(context.getFileStreamPath(FILE).length() > 0);

        // Clearing the current playlist means the loaded one can only come from the file written
        // above.
        setPlaylist(null);
        // Emptying the recorder makes actions() show only what LOAD broadcasts.
        recorder.received.clear();
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        handle(load);

        assertEquals(Arrays.asList(broadcast("PLAYLIST_LOADED")), recorder.actions());
        assertEquals(FILE, recorder.last(broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.FRESH);
        Playlist loaded = getPlaylist();
        // hasSameItems compares items, since the loaded playlist is a new object; artworkUrl shows
        // that metadata also survives the file.
        assertTrue(loaded.hasSameItems(expanded));
        assertEquals("artwork", loaded.artworkUrl);
        assertSame(loaded, AudioService.handedOver.get("Audio476056"));
    }

    @Test
    public void missingFileIsNotFoundAndAnOldOneIsStale() throws Exception {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        // No save has happened in this test yet, so the file is absent and the manager reports
        // NOT_FOUND both in the broadcast extra and as the status.
        handle(load);
        assertEquals(Arrays.asList(broadcast("PLAYLIST_NOT_LOADED")), recorder.actions());
        assertEquals("NOT_FOUND", recorder.last(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.NOT_FOUND);

        // Built from the real arrays, this playlist has three items, which the JSON check below
        // relies on.
        setPlaylist(new Playlist.PlaylistBuilder("Audio476056", "Tones").addTracks(context,
                R.array.Audio476056_track_files, R.array.Audio476056_track_titles,
                R.array.Audio476056_track_descriptions, R.array.Audio476056_track_types).build());
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        handle(save);
        assertEquals(FILE, recorder.last(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);

        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(3, json.getJSONArray("items").length());
        // Setting the saved timestamp two days back makes the same file STALE under the default
        // maximum age. The stale playlist is not handed to AudioService.
        json.put("timestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        recorder.received.clear();
        handle(load);
        assertEquals("STALE", recorder.last(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.STALE);
        assertTrue(AudioService.handedOver.isEmpty());

        // With a maximum age of 0, the two-day-old file loads as FRESH, so zero does not mean that
        // every age is too old.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        handle(load);
        assertStatus(PlaylistStatus.FRESH);
    }

    @Test
    public void cancelWhileAListIsFetchedIsCancelledExpanding() throws Exception {
        // The M3U has one entry; the server holds its reply at the gate until the test releases
        // it.
        byte[] list = "#EXTM3U\nbeep.wav\n".getBytes(StandardCharsets.UTF_8);
        try (TestHttpServer server = new TestHttpServer().serve("/tones.m3u", 200, "audio/x-mpegurl", list)) {
            server.gate = new CountDownLatch(1);
            Map<Integer, String[]> arrays = new HashMap<>();
            arrays.put(R.array.Audio476056_track_files, new String[] {server.url("/tones.m3u")});
            arrays.put(R.array.Audio476056_track_titles, new String[] {"Tones"});
            arrays.put(R.array.Audio476056_track_descriptions, new String[] {"A list"});
            arrays.put(R.array.Audio476056_track_types, new String[] {"playlist"});
            // The installed arrays replace the service's resources, so expandIntent's resource ids
            // resolve to a single "playlist" row pointing at the test server.
            FakeArrays.install(service, arrays);
            Playlist before = base();
            setPlaylist(before);

            // Expanding blocks inside the fetch, so it runs on its own thread, leaving the test
            // thread free to send CANCEL meanwhile.
            Thread worker = new Thread(() -> {
                try {
                    handle(expandIntent());
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so the reflective call's
                    // exceptions are wrapped.
                    throw new AssertionError(e);
                }
            });
            worker.start();
            // Waiting for the request proves the fetch is under way, so the status must already be
            // EXPANDING when CANCEL arrives.
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            assertStatus(PlaylistStatus.EXPANDING);
            // CANCEL goes through onStartCommand, as a second start would, because onHandleIntent
            // is busy on the worker thread; 2 is that start's id.
            service.onStartCommand(intent("CANCEL"), 0, 2);
            // Releasing the gate lets the fetch finish so the manager can notice the cancel; the
            // 10-second join plus isAlive check shows expanding returned.
            server.gate.countDown();
            worker.join(10000);
            assertFalse(worker.isAlive());

            assertEquals(Arrays.asList(broadcast("ERROR")), recorder.actions());
            assertEquals("CANCELLED_EXPANDING", recorder.last(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
            assertStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // A cancelled expansion broadcasts only ERROR and leaves the earlier playlist in
            // place, unexpanded.
            assertSame(before, getPlaylist());
        }
    }
}
