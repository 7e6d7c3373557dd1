package com.brineria.mobilelegendsringtone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sounds one screen lists, with the track that is current, the play order and the
 * shuffle and repeat modes. The id is the class name of the screen that owns the list.
 */
public class Playlist {

    /**
     * The mode names are saved with name() and read back with valueOf, so renaming a constant
     * makes older files fail to load.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a user's choice, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    public String sourceUrl;
    public String category;
    public String author;
    public String artworkUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * AudioService.setState keeps this in step. It is not written to the file.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track. setCurrentIndex keeps this in range or at -1.
     */
    private int currentIndex = -1;
    /** Row indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    private List<Integer> shuffleOrder;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index becomes -1 and throws nothing, e.g. with 3 rows, index 5 gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The locator of the item at index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * A null uri never matches, and the first match wins.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Both lists belong to the same screen. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Same items in the same play order. */
    public boolean hasSameItems(Playlist other) {
        // In shuffle mode this may draw a new order on either list as a side effect of
        // playOrder().
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return playOrder().equals(other.playOrder());
    }

    /** Draws a new play order, current track first; the rows keep their order. */
    public void shuffle() {
        // Example: with 4 rows and current 2, the order is [2, then 0, 1, 3 in random order]. With
        // no current track every row is shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is redrawn only when the row count changed, so a later setCurrentIndex
            // does not put the new track first.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK repeats the current track unless the user
     * asked to move; at the end the list wraps while repeat is on. Returns false when there is no
     * next track, leaving the current one as it is.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // This needs a valid current track. Otherwise ONE_TRACK falls through to a normal advance.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so this starts at position 0, the first track in
        // play order.
        int position = order.indexOf(currentIndex) + 1;
        // ONE_TRACK wraps here like ALL_TRACKS when the move is MANUAL.
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping at the start while repeat is on. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no current track this is -2, so it takes the start-of-list branch.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                // The first track is selected but false is returned, so callers don't start
                // playback.
                if (currentIndex == -1) {
                    currentIndex = order.get(0);
                }
                return false;
            }
            // With repeat on and no current track, this goes to the last track in play order.
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Nothing to reconcile: playlists share no state outside their own objects. */
    public static void checkConsistency() {
    }

    /** Whether any entry of the arrays is a playlist that must be fetched and expanded first. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // When the arrays differ in length, only the shorter length is examined.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Playlist entries with an empty file are ignored.
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays. An entry of type "playlist" is the URL of an
     * .m3u list; adding it fetches the list and adds the tracks it names instead.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        /** The key the playlist is cached under. */
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String sourceUrl;
        public String category;
        public String author;
        public String artworkUrl;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because cancel() and the getters may run on another thread than
         * addTracks.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // The id is the screen's class name. The name is the activity's title, or null for a
            // context that is not an Activity.
            this(context.getClass().getName(),
                    context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * This may fetch lists over the network, so it must run off the main thread.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // A missing title or description becomes "". A missing type passes null to
                // fromName.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The playlist entry's own title is not used. Its description goes to
                        // every track it lists.
                        addListedTracks(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } catch (IOException e) {
                // A failure after cancel() is not marked as failed. Tracks added before the
                // failure stay in items, but build() returns null either way.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can break the connection mid-call.
                if (!cancelled) {
                    throw e;
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Fetches an .m3u list and adds each entry as a remote track. */
        private void addListedTracks(String listUrl, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) base.openConnection();
            // The connection is published before connecting so that cancel() can cut it off.
            connection = urlConnection;
            try {
                // A cancel() that came before the assignment above found no connection to cut, so
                // this check covers it.
                if (cancelled) {
                    return;
                }
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + urlConnection.getResponseCode() + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // The format is "#EXTINF:<seconds>,<title>", e.g. "#EXTINF:123,Song" gives
                    // "Song". The title applies only to the next URI line.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        // Without a title the last path segment is used, e.g. "b.mp3".
                        String title = entryTitle != null ? entryTitle : uri.substring(uri.lastIndexOf('/') + 1);
                        items.add(new AudioItem(uri, title, description, AudioItem.TrackType.REMOTE));
                        entryTitle = null;
                    }
                }
            } finally {
                connection = null;
                urlConnection.disconnect();
            }
        }

        /** The playlist, possibly without tracks; null when adding tracks failed or was cancelled. */
        public Playlist build() {
            // pending is cleared even when build returns null.
            pending = false;
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            // The items are copied into the new list, and each build gets its own list holding the
            // same AudioItem objects.
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceUrl = sourceUrl;
            playlist.category = category;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            return playlist;
        }

        /** Not built yet. */
        public boolean isPending() {
            // A cancelled builder never counts as pending.
            return pending && !cancelled;
        }

        /** Adding tracks, which may mean fetching a list, is under way. */
        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops adding tracks; a list being fetched is cut off. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection urlConnection = connection;
            if (urlConnection != null) {
                // Disconnecting on a new thread keeps cancel() from waiting on the connection.
                new Thread(urlConnection::disconnect).start();
            }
        }
    }

    /**
     * Reads a playlist from, and writes it to, a JSON file in the app's private storage. The file
     * carries the time it was written.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile because the state is read from threads other than the one loading or saving.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file that was loaded or saved was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                // The missing-file exception is rethrown as it is, so callers can tell it apart
                // from a bad file.
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                // The whole file is read into memory. A missing "timestamp" throws JSONException,
                // which reports FAILED.
                loaded = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = loaded.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                in.close();
            }
        }

        /** The playlist read by load(), or null when nothing was loaded. */
        public Playlist getPlaylist(Context context) {
            if (loaded == null) {
                return null;
            }
            try {
                // save() leaves null fields out, because JSONObject.put with null removes the key,
                // so they read back here as null.
                Playlist result = new Playlist(loaded.optString("id", null), loaded.optString("name", null));
                result.folder = loaded.optString("folder", null);
                result.sourceUrl = loaded.optString("sourceUrl", null);
                result.category = loaded.optString("category", null);
                result.author = loaded.optString("author", null);
                result.artworkUrl = loaded.optString("artworkUrl", null);
                // Both modes are required. An unknown name throws IllegalArgumentException, which
                // leads to null and FAILED.
                result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                JSONArray array = loaded.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                            object.optString("description", null),
                            AudioItem.TrackType.valueOf(object.getString("type")));
                    item.album = object.optString("album", null);
                    item.artist = object.optString("artist", null);
                    item.year = object.optString("year", null);
                    result.items.add(item);
                }
                // This is set after the items are added, so a saved index is kept only if it is
                // still in range. Otherwise it becomes -1.
                result.setCurrentIndex(loaded.optInt("currentIndex", -1));
                // The result is kept so that a later save() writes it.
                playlist = result;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // This sets the state directly, not through finish(), so it replaces even
                // CANCELLED.
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * A playlist must be set, either through the constructor or by getPlaylist.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                long now = System.currentTimeMillis();
                JSONObject object = new JSONObject();
                object.put("timestamp", now);
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("folder", playlist.folder);
                object.put("sourceUrl", playlist.sourceUrl);
                object.put("category", playlist.category);
                object.put("author", playlist.author);
                object.put("artworkUrl", playlist.artworkUrl);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                object.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // timestamp changes only after the write has succeeded.
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                finish(LoaderState.FAILED);
                // JSON errors are wrapped so callers only ever see IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A cancel that came in while working wins over the outcome. */
        private void finish(LoaderState outcome) {
            // Once CANCELLED, the outcome is dropped and the state stays CANCELLED.
            if (state != LoaderState.CANCELLED) {
                state = outcome;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** A load is under way. */
        public boolean isPending() {
            return state == LoaderState.LOADING;
        }

        /** A save is under way. */
        public boolean isRunning() {
            return state == LoaderState.SAVING;
        }
    }
}
