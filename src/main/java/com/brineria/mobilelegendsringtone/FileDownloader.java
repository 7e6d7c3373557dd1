/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. A request intent carries the source URI and target path.
 * onHandleIntent records the URI and timestamp in shared volatile fields. downloadFile then holds
 * a Wi-Fi lock while Downloader.download runs with a ProgressReporter, and the outcome goes out as
 * a downloaded, error or cancelled broadcast. A cancel intent is acted on in onStartCommand on the
 * main thread by setting the cancelled flags that the worker and the reporter read. Each broadcast
 * copies the extras of the intent it answers.
 */
package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.brineria.mobilelegendsringtone.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.brineria.mobilelegendsringtone.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.brineria.mobilelegendsringtone.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.brineria.mobilelegendsringtone.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brineria.mobilelegendsringtone.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.brineria.mobilelegendsringtone.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.brineria.mobilelegendsringtone.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.brineria.mobilelegendsringtone.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.brineria.mobilelegendsringtone.extra.TIMESTAMP";

    public static final String BROADCAST_DOWNLOADING = "com.brineria.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.brineria.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.brineria.mobilelegendsringtone.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.brineria.mobilelegendsringtone.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.brineria.mobilelegendsringtone.FileDownloader.broadcast.CANCELLED";

    /**
     * URI of the request being handled, read on the main thread by onStartCommand to decide
     * whether a cancel applies to it.
     */
    private volatile String sourceUri;
    /**
     * Timestamp of the current request, 0 when the extra is absent.
     */
    private volatile long requestTimestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * the cancelled broadcast over the done one.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each request and kept in a field so onStartCommand and onDestroy can flag the
     * running download.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set, so the reporter answers true to its next progress callback.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued here it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String targetFileName = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || targetFileName == null) {
            // sourceUri may itself be null in this error broadcast.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means downloadFile has already broadcast an error, so nothing more is sent
        // here.
        File downloadedFile = downloadFile(sourceUri, targetFileName, acceptHeader, unacceptableContentTypes, overwriteExisting, intent);

        // Checked before the result, so a download stopped by a cancel is reported as cancelled
        // even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        if (downloadedFile != null) {
            broadcastDone(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null) {
            // A null intent skips the cancel handling and goes straight to the base class.
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        if (action != null && action.equals(ACTION_CANCEL)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // A cancel is ignored only when both sides carry timestamps and the cancel is older.
            // For example, a cancel at 1000 against a request at 1500 is ignored, while 0 on
            // either side passes.
            boolean timestampOK = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;
            // Because && binds tighter than ||, a cancel with no URI stops whatever is running.
            // Otherwise the URI must be non-empty and equal to the current one, and the timestamp
            // test must also pass.
            if (uri == null || uri.length() > 0 && uri.equals(sourceUri) && timestampOK) {
                cancelled = true;
                if (progressReporter != null) {
                    progressReporter.cancelled = true;
                }
                broadcastCancelled(sourceUri, intent);
                stopSelf();
            }
        }

        // The cancel intent is passed on here as well, so it is queued and reaches onHandleIntent,
        // which returns early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Downloader callbacks into progress broadcasts and hands the cancelled flag back as
     * each callback's result.
     */
    private final class ProgressReporter implements Downloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if(!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            // After a cancel no more progress is broadcast, and true is returned to the
            // Downloader.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes stays 0 and progress broadcasts report a total of
            // 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public int getChunkSize() {
            // The chunk is 5% of the total but never under 2 MB. For example, 100 MB gives 5 MB,
            // while 10 MB or an unknown total of 0 gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024 /* 2MB */);
        }
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        // The request's extras are copied first, so the URI and message put here replace any
        // values with the same keys.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDone(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        // The total is 0 until the Downloader reports a size through setTotalBytes.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private File downloadFile(String uri, String targetFileName, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
        if (uri == null)
            return null;

        if (targetFileName == null)
            return null;

        File targetFile = new File(targetFileName);
        // A directory target gets a file name guessed from the URI. For example, a URI ending in
        // /tone.mp3 saved into dir becomes dir/tone.mp3.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, filename);
        }

        // With overwrite off, an existing file counts as finished: nothing is downloaded, and
        // onHandleIntent broadcasts it as downloaded.
        if (!overwriteExisting && targetFile.exists())
            return targetFile;

        // Keep Wi-Fi awake while the download runs
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (lock != null) {
                // The lock is not reference-counted, so a single release frees it no matter how
                // often acquire ran.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If acquiring is unsupported, the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String targetPath = targetFile.getAbsolutePath();
            broadcastDownloading(uri, targetPath, originalIntent);

            // The reporter is stored before the transfer starts so a cancel arriving meanwhile can
            // flag it. It gets its own copy of the request intent.
            progressReporter = new ProgressReporter(uri, new Intent(originalIntent));
            Downloader.download(uri, targetFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // The lock is released on every exit, including errors, and isHeld covers the case
            // where acquire failed.
            if(lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * Sent once the final target path is known, before Downloader.download is called.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
