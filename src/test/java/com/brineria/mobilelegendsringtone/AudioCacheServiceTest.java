/*
 * Drives AudioCacheService with the same action intents the screens send, calling onStartCommand
 * directly, then runs by hand each service it starts, such as FileDownloader and
 * AudioCacheUpdater, through drain and run. A BroadcastRecorder collects the local broadcasts so
 * each test can read the newest one of an action. setUp points java.io.tmpdir at the cache dir,
 * makes AsyncTask work run inline, starts a local HTTP server and starts a service on FILE.
 * tearDown undoes each of these, using the services and files lists that start and the tests fill.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService driven by intents as the screens send them, with its helper services run by hand. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix that the action, broadcast and extra strings are built from; these
     * strings are spelled out here and must match the ones the service uses.
     */
    private static final String P = "com.brineria.mobilelegendsringtone.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILE = "audio_cache.dat";
    /**
     * Served both as audio/wav and as text/html, so the two server paths differ only in content
     * type.
     */
    private static final byte[] BODY = "RIFF sound bytes".getBytes(StandardCharsets.US_ASCII);

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The last instance run built for each service class, so a test can look at, for example, the
     * AudioCacheUpdater's foreground notification.
     */
    private final Map<Class<?>, Service> ran = new HashMap<>();
    /**
     * Every cache file name a test used; tearDown passes each one to registerCache with null.
     */
    private final List<String> files = new ArrayList<>();
    /**
     * Every AudioCacheService created, each of which gets onDestroy in tearDown.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    /**
     * The JVM's own temp dir, put back in tearDown.
     */
    private String tmpdir;
    private TestHttpServer server;
    private BroadcastRecorder recorder;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // What Android does for every app process.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", context.getCacheDir().getAbsolutePath());
        // AsyncTask work runs inline on whichever thread executes it, so idling the main looper
        // finishes it too.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TestHttpServer()
                .serve("/tone.wav", 200, "audio/wav", BODY)
                .serve("/page.html", 200, "text/html", BODY);
        // Registered before the service starts so nothing it broadcasts is missed; the startup
        // broadcasts are then cleared so each test sees only its own.
        recorder = new BroadcastRecorder(context, BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
        service = start(FILE);
        recorder.received.clear();
    }

    @After
    public void tearDown() {
        server.close();
        System.setProperty("java.io.tmpdir", tmpdir);
        // LocalBroadcastManager outlives the test: take this test's receivers off it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        for (AudioCacheService started : services) {
            started.onDestroy();
        }
        for (String file : files) {
            AudioCacheService.registerCache(file, null);
        }
    }

    /** A screen binds the service and switches it to its cache file. */
    private AudioCacheService start(String file) {
        AudioCacheService started = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(started);
        files.add(file);
        // The file is switched before drain, so any load the switch starts has run and its
        // broadcasts have arrived before the test goes on.
        started.switchFile(file);
        drain();
        return started;
    }

    /**
     * Builds an AudioCache.action intent for the key, adding both autoplay extras only when a
     * PendingIntent is given; it does not drain, so a test can take the started request off the
     * queue itself.
     */
    private void send(String action, String key, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class);
        intent.putExtra(FROM_URI, key);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true);
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        // Called directly with start id 1 instead of through startService, so the services it
        // starts stay queued for drain or for the test.
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs every service the code under test started, in order, and delivers the broadcasts. */
    private void drain() {
        Intent next;
        // Idling first delivers broadcasts and posted work already pending, which may start more
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        // Each run may broadcast or start further services, so the looper is idled after every one
        // and the queue is checked again until it is empty.
        while ((next = shadowOf(context).getNextStartedService()) != null) {
            run(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service started = Robolectric.buildService(type, intent).create().get();
            // onHandleIntent is protected on IntentService, so it is reached by reflection; every
            // started service is taken to be an IntentService and runs synchronously on the test
            // thread.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(started, intent);
            // A later run of the same class replaces the earlier entry.
            ran.put(type, started);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including an exception thrown inside onHandleIntent and
            // wrapped by invoke, fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Counts global broadcasts of test.AUTOPLAY, which appear only when the autoplay PendingIntent
     * is fired; the tests expect exactly one.
     */
    private int autoplaysSent() {
        int sent = 0;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            sent += "test.AUTOPLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return sent;
    }

    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A first DOWNLOAD stores BODY under the cache dir, pins the item, fires autoplay once, and
     * shows and then removes the download notification. A second DOWNLOAD is answered with
     * ALREADY_IN_CACHE. DELETE removes the file and leaves the item READY and unpinned.
     */
    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        String key = server.url("/tone.wav");
        send("DOWNLOAD", key, autoplay());
        drain();

        String path = recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);
        CacheItem item = service.getItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(path, item.fileName);
        assertTrue(path.startsWith(context.getCacheDir().getAbsolutePath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, autoplaysSent());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));

        send("DOWNLOAD", key, null);
        // No service was started, so the cached answer comes straight from the service without
        // running a download.
        assertNull(shadowOf(context).peekNextStartedService());
        assertEquals(path, recorder.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", key, null);
        drain();
        Intent deleted = recorder.last(BROADCAST + "DELETED");
        assertEquals(key, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(key).pinned);
        assertEquals(CacheItem.CacheState.READY, service.getItem(key).state);
    }

    @Test
    public void failingDownloadMarksTheItemError() {
        // page.html comes back as text/html, which the download refuses, so the item ends in ERROR
        // and the error text names the content type.
        String key = server.url("/page.html");
        send("DOWNLOAD", key, null);
        drain();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(key).state);
        assertFalse(service.getItem(key).pinned);
        assertTrue(recorder.last(BROADCAST + "ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals("ERROR", recorder.last(BROADCAST + "STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertNull(recorder.last(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancellingADownloadMarksItCancelled() throws Exception {
        String key = server.url("/tone.wav");
        // The gate keeps the response from finishing until it is released; the test waits on
        // requested so that the cancel comes while the download is under way.
        server.gate = new CountDownLatch(1);
        send("DOWNLOAD", key, null);
        // The download request is taken off the queue and run on its own thread, so drain will not
        // run it again and the test thread stays free to cancel.
        Intent request = shadowOf(context).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));

        service.cancelDownload(key);
        // The next started service is the cancel request that cancelDownload sent; it is handed to
        // the running downloader's onStartCommand, as the system would deliver it, while the first
        // intent is still being handled.
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        // Releasing the gate lets the blocked download return; join waits at most 10 s, and drain
        // then delivers the outcome.
        server.gate.countDown();
        worker.join(10000);
        drain();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
        assertNull(recorder.last(BROADCAST + "DOWNLOADED"));
    }

    /**
     * After a download the map is saved to FILE. A fresh service on FILE gets the item back, and
     * loading a second map file merges its entry in, keeps the downloaded one and deletes that
     * file.
     */
    @Test
    public void theMapIsSavedToItsFileAndLoadedBackAndAScreenFileIsMergedIn() throws Exception {
        String key = server.url("/tone.wav");
        send("DOWNLOAD", key, null);
        drain();
        assertEquals(FILE, recorder.last(BROADCAST + "SAVED").getStringExtra(P + "extra.FILENAME"));
        String path = service.getCachedPath(key);

        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setState("http://example.invalid/other.wav", CacheItem.CacheState.QUEUED);
        // Added to files so tearDown passes it to registerCache with null as well.
        screenMap.write(context, "Audio476056_cache.dat");
        files.add("Audio476056_cache.dat");
        // The old service is destroyed and FILE's registration is set to null before a new one
        // starts, so the item checked next has to come back from the saved file.
        service.onDestroy();
        AudioCacheService.registerCache(FILE, null);
        service = start(FILE);

        CacheItem item = service.getItem(key);
        assertTrue(item.pinned);
        assertEquals(path, item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

        service.loadIfNeeded("Audio476056_cache.dat");
        drain();
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://example.invalid/other.wav").state);
        assertEquals(path, service.getCachedPath(key));
        assertFalse(context.getFileStreamPath("Audio476056_cache.dat").exists());
    }

    /**
     * The download is requested while the service is on FILE but runs after it has switched to
     * another file; AudioCacheUpdater then records the result in FILE, in the foreground, and the
     * service's current map does not hold it.
     */
    @Test
    public void downloadOfAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String key = server.url("/tone.wav");
        send("DOWNLOAD", key, autoplay());
        // The request is taken before switchFile so that the download itself runs only after the
        // switch.
        Intent request = shadowOf(context).getNextStartedService();
        files.add("Audio476058_cache.dat");
        service.switchFile("Audio476058_cache.dat");
        run(request);
        drain();

        assertNotNull(shadowOf(ran.get(AudioCacheUpdater.class)).getLastForegroundNotification());
        String path = recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, autoplaysSent());
        assertFalse(service.isDownloaded(key));
        CacheItem item = AudioCacheMap.read(context, FILE).getItem(key);
        assertTrue(item.pinned);
        assertEquals(path, item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
