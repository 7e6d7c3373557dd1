/*
 * Tests small helpers shared across screens against the main looper in Robolectric's paused mode.
 * TimeFormat and Blinker are called directly, with simulated time advanced by idling the looper.
 * MetadataFetchTask runs against a local TestHttpServer: fetch runs the AsyncTask's background
 * work inline, then idles the main looper so the callbacks have fired before their results are
 * read.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

    @Test
    public void timeFormatShowsMinutesAndFromAnHourHours() {
        // Negative input shows as 0:00, and leftover milliseconds are dropped: 61999 ms is 61 s,
        // so 1:01. The hour field appears only from 3600000 ms.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:01", TimeFormat.format(61999));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:00", TimeFormat.format(3600000));
    }

    @Test
    public void blinkerTicksBetweenStartAndStopAndNeverTwiceAtOnce() {
        int[] ticks = new int[1];
        Blinker blinker = new Blinker(() -> ticks[0]++);
        // The second start must not add a second tick loop; if it did, the count after one second
        // would come out above 2.
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One simulated second is expected to give exactly two ticks.
        assertEquals(2, ticks[0]);

        blinker.stop();
        // After stop, a further second must add no ticks, so a tick that was already posted must
        // not run either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }

    /** Runs a status lookup of url and returns what the callback heard: the info, or the error code. */
    private static List<Object> fetch(String url) {
        List<Object> heard = new ArrayList<>();
        // The background work runs on the calling thread inside execute, so the network call has
        // finished before idle() below runs the results posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new MetadataFetchTask(new MetadataFetchTask.DialogCallback() {
            @Override
            public void onError(String failedUrl, int code) {
                heard.add(failedUrl);
                heard.add(code);
            }

            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                heard.add(info);
            }
        }).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        // reset restores the default executor so later tests don't inherit the inline one.
        ShadowPausedAsyncTask.reset();
        return heard;
    }

    @Test
    public void shoutcastStatusIsReadFromTheServersStatusPage() throws Exception {
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html",
                "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>".getBytes(StandardCharsets.UTF_8))) {
            // The server answers only /7.html, so this passes only if the lookup of /stream
            // derives the status page from the same host and port.
            ShoutcastInfo info = (ShoutcastInfo) fetch(server.url("/stream")).get(0);

            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            // The first six comma-separated fields are the numbers in the order checked above;
            // everything after the sixth comma, commas included, is the title.
            assertEquals("Song, with a comma", info.getSongTitle());
        }
    }

    @Test
    public void failedLookupsReportTheirCodeWithTheUrlThenNoStatus() throws Exception {
        int closedPort;
        // Binding port 0 and closing again yields a port that was just free and now has no
        // listener, so a connect there is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (TestHttpServer refusing = new TestHttpServer();
             TestHttpServer notShoutcast = new TestHttpServer().serve("/7.html", 200, "text/html",
                     "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8))) {
            // refusing has no contexts, so HttpServer answers every request with 404, which is
            // expected as an HTTP status error.
            List<Object> heard = fetch(refusing.url("/stream"));
            // A failed lookup is heard as three entries: the URL and code from onError, then the
            // shared ShoutcastInfo.empty() instance, which assertSame requires.
            assertEquals(refusing.url("/stream"), heard.get(0));
            assertEquals(MetadataFetchTask.ERROR_HTTP_STATUS, heard.get(1));
            assertSame(ShoutcastInfo.empty(), heard.get(2));

            // A 200 page whose body lacks the comma fields counts as not Shoutcast.
            assertEquals(MetadataFetchTask.ERROR_NOT_SHOUTCAST, fetch(notShoutcast.url("/stream")).get(1));
            assertEquals(MetadataFetchTask.ERROR_NETWORK, fetch("http://127.0.0.1:" + closedPort + "/stream").get(1));
        }
    }
}
