package com.brineria.mobilelegendsringtone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the Shoutcast server behind a live stream's URL for its status page.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server answered with a page that is not a Shoutcast status line. */
    public static final int ERROR_NOT_SHOUTCAST = -1;
    /** The server could not be reached. */
    public static final int ERROR_NETWORK = -2;
    /** The server refused the status page. */
    public static final int ERROR_HTTP_STATUS = -3;

    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /** A callback that also hears why a lookup failed, with the stream's URL. */
    public interface DialogCallback extends Callback {
        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    private int errorCode;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first URL is used. It is kept for onPostExecute.
        url = urls[0];
        try {
            URL status = new URL(new URL(url), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // Shoutcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // The size is checked before each write, so the page can exceed 64 KiB by up to
                // one buffer, e.g. 65535 + 4096 = 69631 bytes.
                while ((read = in.read(buffer)) != -1 && page.size() < 65536) {
                    page.write(buffer, 0, read);
                }
                in.close();
                ShoutcastInfo info = ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
                if (info == null) {
                    errorCode = ERROR_NOT_SHOUTCAST;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is an IOException too, so it reports ERROR_NETWORK.
            errorCode = ERROR_NETWORK;
            return null;
        }
    }

    /** A failed lookup reports its code to a DialogCallback, then shows no status. */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // This runs on the main thread. The callback always gets a non-null info.
        if (info == null) {
            if (callback instanceof DialogCallback) {
                ((DialogCallback) callback).onError(url, errorCode);
            }
            info = ShoutcastInfo.empty();
        }
        callback.onShoutcastInfo(info);
    }
}
