/*
 * Copies one URL into a file with HttpURLConnection. It rejects any response other than 200 and
 * any MIME type on the caller's list, tells the listener the expected size, and then streams the
 * body while reporting progress whenever at least one more chunk has arrived since the last
 * report. If onProgress returns true, the copy stops early and the partly written file is left as
 * it is. Streams are closed and the connection is disconnected on every path.
 */
package com.brineria.mobilelegendsringtone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP(S), reporting progress to a listener in chunks.
 */
public class Downloader {

    /**
     * getChunkSize is asked again after each report, so the spacing between reports may change
     * while a download runs.
     */
    public interface DownloadListener {
        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    /**
     * acceptHeader and unacceptableMimeTypes may be null, which skips the Accept header and the
     * type check; HTTP errors, rejected types and I/O failures all surface as IOException.
     */
    static void download(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped before a case-insensitive comparison, so
                // "Audio/MPEG; charset=x" compares as audio/mpeg.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            long totalBytes = connection.getContentLength();
            // An unknown length, reported as -1, reaches the listener as 0.
            listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);

            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                // With a chunk size of 65536, the first report comes after the read that reaches
                // 65536 bytes; if that read ends at 70000, the next threshold is 70000 + 65536.
                long nextReport = listener.getChunkSize();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    if (downloaded >= nextReport) {
                        nextReport = downloaded + listener.getChunkSize();
                        if (listener.onProgress(downloaded)) {
                            // The finally blocks still close both streams and disconnect; a
                            // stopped download gets no final report.
                            return;
                        }
                    }
                }
                // The final report carries the full byte count, and its return value is ignored
                // because the copy is already finished.
                listener.onProgress(downloaded);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
