/*
 * Calls FileDownloader's onHandleIntent directly with requests to a local TestHttpServer, then
 * checks the local broadcasts it sends and the file it leaves. The cases are a full download with
 * progress, errors for a missing path, a refused content type and missing extras, a cancel sent
 * while the download is blocked on the server, and a request that must not overwrite an existing
 * file.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Sixteen bytes, served under both paths, so only the content type tells them apart.
     */
    private static final byte[] BODY = "RIFF sound bytes".getBytes(StandardCharsets.US_ASCII);

    private final Context context = RuntimeEnvironment.getApplication();
    private TestHttpServer server;
    private FileDownloader service;
    private BroadcastRecorder recorder;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer()
                .serve("/tone.wav", 200, "audio/wav", BODY)
                .serve("/page.html", 200, "text/html; charset=utf-8", BODY);
        service = Robolectric.buildService(FileDownloader.class).create().get();
        recorder = new BroadcastRecorder(context, FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        // The same target for every request; noOverwriteKeepsAnExistingFile fills it first.
        target = new File(context.getCacheDir(), "tone.wav");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String path) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
        // Every request refuses text/html.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadBroadcastsProgressAndLeavesTheBytes() throws Exception {
        service.onHandleIntent(request("/tone.wav"));

        // With the 16-byte body, a single progress broadcast comes between downloading and
        // downloaded, and its byte and total counts are both 16.
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), recorder.actions());
        Intent progress = recorder.last(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(target.getAbsolutePath(),
                recorder.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void notFoundAndRefusedContentTypeAndMissingExtrasSendError() {
        // The recorder is not cleared between these two requests, so each check looks at the
        // newest action, and DOWNLOADED must appear for neither.
        service.onHandleIntent(request("/missing.wav"));
        assertEquals(FileDownloader.BROADCAST_ERROR, recorder.actions().get(recorder.actions().size() - 1));

        service.onHandleIntent(request("/page.html"));
        assertEquals(FileDownloader.BROADCAST_ERROR, recorder.actions().get(recorder.actions().size() - 1));
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));

        // Cleared so that the request without a target path must give exactly one broadcast, an
        // ERROR carrying the invalid-parameters text.
        recorder.received.clear();
        Intent noTarget = new Intent(context, FileDownloader.class);
        noTarget.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/tone.wav"));
        service.onHandleIntent(noTarget);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_ERROR), recorder.actions());
        assertEquals(context.getString(R.string.error_invalid_parameters),
                recorder.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelForTheRunningUriSendsCancelled() throws Exception {
        // The gate holds the server's response and the worker thread blocks on it; waiting on
        // requested makes sure the download has begun before the cancel is sent.
        server.gate = new CountDownLatch(1);
        Thread worker = new Thread(() -> service.onHandleIntent(request("/tone.wav")));
        worker.start();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/tone.wav"));
        // The cancel goes through onStartCommand, where the system delivers start requests on the
        // main thread, and then through onHandleIntent as the queue would; the expected result is
        // CANCELLED with neither DOWNLOADED nor ERROR.
        service.onStartCommand(cancel, 0, 2);
        service.onHandleIntent(cancel);
        // Opening the gate lets the blocked download return so the worker can finish; join waits
        // at most 10 s.
        server.gate.countDown();
        worker.join(10000);

        assertTrue(recorder.actions().contains(FileDownloader.BROADCAST_CANCELLED));
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_ERROR));
    }

    @Test
    public void noOverwriteKeepsAnExistingFile() throws Exception {
        Files.write(target.toPath(), "kept".getBytes(StandardCharsets.US_ASCII));
        Intent intent = request("/tone.wav");
        // With overwrite off and the target present, the only broadcast is DOWNLOADED and the file
        // keeps its old contents.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);

        service.onHandleIntent(intent);

        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADED), recorder.actions());
        assertEquals("kept", new String(Files.readAllBytes(target.toPath()), StandardCharsets.US_ASCII));
    }
}
