/*
 * Checks Playlist on its own: how it moves between tracks under each repeat and shuffle mode, how
 * it matches playlists and finds items, when resource arrays count as expandable, the JSON round
 * trip through PlaylistLoader, and AudioItem through a Parcel. The last test expands an M3U entry
 * fetched from a local test HTTP server. Most tests build their list with the playlist helper,
 * which starts at index 0.
 */
package com.brineria.mobilelegendsringtone;

import static com.brineria.mobilelegendsringtone.Playlist.AdvanceReason.COMPLETED;
import static com.brineria.mobilelegendsringtone.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * For size 3 this gives files t0.wav, t1.wav and t2.wav, each titled T0 to T2, with the title
     * reused as description and type "asset".
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        Playlist playlist = new Playlist.PlaylistBuilder("Audio476056", "Tones")
                .addTracks(files, titles, titles, types).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    /** The current index after each of the given number of advances. */
    private static List<Integer> walk(Playlist playlist, int steps, Playlist.AdvanceReason reason) {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            playlist.advance(reason);
            seen.add(playlist.getCurrentIndex());
        }
        return seen;
    }

    /**
     * Putting every field into one list lets a single assertEquals compare whole items, with the
     * type compared by enum name.
     */
    private static List<String> describe(AudioItem item) {
        return Arrays.asList(item.uri, item.title, item.description, item.album, item.artist, item.year,
                item.type.name());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // With the default repeat mode, a manual advance stops at the last track: from 0 it goes
        // 1, 2, then stays at 2. previous at index 0 returns false and does not move.
        assertEquals(Arrays.asList(1, 2, 2), walk(playlist, 3, MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps at both ends: a completed track at 2 goes to 0, and previous from 0
        // returns true and goes to 2.
        assertEquals(Arrays.asList(1, 2, 0), walk(playlist, 3, COMPLETED));
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only when it completes; a manual advance still moves on and
        // wraps, 2 to 0 to 1.
        assertEquals(Arrays.asList(2, 2), walk(playlist, 2, COMPLETED));
        assertEquals(Arrays.asList(0, 1), walk(playlist, 2, MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheRows() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = new ArrayList<>(Collections.singletonList(0));
        // Index 0 plus five advances is the whole shuffled pass, and the set check shows no track
        // came twice.
        order.addAll(walk(playlist, 5, MANUAL));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));
        // With repeat off, the end of the shuffled order refuses to advance and keeps the current
        // track. previous then steps back through the shuffled order, not the row order.
        assertFalse(playlist.advance(MANUAL));
        assertTrue(playlist.previous());
        assertEquals(order.get(4), Integer.valueOf(playlist.getCurrentIndex()));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(Arrays.asList(order.get(4)), walk(playlist, 1, COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, the pass finishes at its last shuffled track and then wraps to index
        // 0, where it started.
        assertEquals(Arrays.asList(order.get(5), 0), walk(playlist, 2, COMPLETED));
        // Shuffling changes only the play order; row i still holds t{i}.wav.
        for (int i = 0; i < 6; i++) {
            assertEquals("t" + i + ".wav", playlist.getUri(i));
        }
    }

    @Test
    public void samePlaylistIsSameIdAndIndexesFindItemsAndLocators() {
        Playlist playlist = playlist(3);
        // Identity is the id alone: a different name still matches. A null argument and a null id
        // never match, even against another null id.
        assertTrue(playlist.isSamePlaylist(new Playlist("Audio476056", "Other name")));
        assertFalse(playlist.isSamePlaylist(new Playlist("Audio476058", "Tones")));
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(new Playlist(null, "Tones").isSamePlaylist(new Playlist(null, "Tones")));

        assertEquals(2, playlist.indexOf(playlist.getItem(2)));
        // Lookups return -1 for an item or uri not in the list and for a null uri; getItem past
        // the end (index 3 of 3) returns null.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertEquals(1, playlist.indexOfUri("t1.wav"));
        assertEquals(-1, playlist.indexOfUri("t9.wav"));
        assertEquals(-1, playlist.indexOfUri(null));
        assertNull(playlist.getItem(3));
    }

    @Test
    public void onlyAListEntryMakesTheArraysExpandable() {
        int types = R.array.Audio476056_track_types;
        int files = R.array.Audio476056_track_files;
        // The real Audio476056 arrays have no "playlist" row, so they are not expandable. One such
        // row among assets is enough to make them expandable.
        assertFalse(Playlist.isExpandable(context, types, files));

        Map<Integer, String[]> arrays = new HashMap<>();
        arrays.put(types, new String[] {"asset", "playlist"});
        arrays.put(files, new String[] {"chime.wav", "lists/tones.m3u"});
        assertTrue(Playlist.isExpandable(FakeArrays.wrap(context, arrays), types, files));
    }

    @Test
    public void loaderRoundTripsThePlaylistThroughItsJsonFile() throws Exception {
        // Every field the file should keep is set away from its default, including shuffle,
        // repeat, index 1, and metadata on the first item only.
        Playlist playlist = playlist(2);
        playlist.folder = "tones";
        playlist.sourceUrl = "source";
        playlist.category = "category";
        playlist.author = "author";
        playlist.artworkUrl = "artwork";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        AudioItem first = playlist.getItem(0);
        first.album = "Album";
        first.artist = "Artist";
        first.year = "2024";

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        // The saving loader wraps the playlist, while the empty loader reads the file back;
        // matching timestamps show the save time is stored in the file.
        saver.save(context, "tones.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "tones.json");
        Playlist copy = loader.getPlaylist(context);

        assertEquals(saver.timestamp, loader.timestamp);
        assertFalse(loader.hasFailed());
        assertEquals(Arrays.asList("Audio476056", "Tones", "tones", "source", "category", "author", "artwork"),
                Arrays.asList(copy.id, copy.name, copy.folder, copy.sourceUrl, copy.category, copy.author,
                        copy.artworkUrl));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(2, copy.size());
        assertEquals(describe(first), describe(copy.getItem(0)));
        assertEquals(describe(playlist.getItem(1)), describe(copy.getItem(1)));
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = new AudioItem("streams/live.mp3", "Live", "A stream", AudioItem.TrackType.LIVE);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading must start from position 0 again, because writing leaves the position at the end
        // of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(describe(item), describe(copy));
        assertTrue(copy.type.isLiveStream());
        // The LIVE type survives the round trip, and the copy still counts as the same item.
        assertTrue(copy.isSameAs(item));
    }

    @Test
    public void listEntryIsReplacedByTheTracksItsM3uNames() throws Exception {
        // The list has a header, an EXTINF line titling the next entry, a relative name, a blank
        // line and a root path.
        byte[] list = "#EXTM3U\n#EXTINF:2,Remote beep\nbeep.wav\n\n/other/ping.mp3\n".getBytes(StandardCharsets.UTF_8);
        try (TestHttpServer server = new TestHttpServer().serve("/lists/tones.m3u", 200, "audio/x-mpegurl", list)) {
            Playlist playlist = new Playlist.PlaylistBuilder("Audio476056", "Tones").addTracks(
                    new String[] {"chime.wav", server.url("/lists/tones.m3u"), "ping.wav"},
                    new String[] {"Chime", "List", "Ping"},
                    new String[] {"c", "From the list", "p"},
                    new String[] {"asset", "playlist", "asset"}).build();

            // Entries resolve against the list's URL: beep.wav becomes /lists/beep.wav, and
            // /other/ping.mp3 stays at the server root. The blank line adds nothing, so the single
            // list row becomes two tracks and the size goes from 3 to 4.
            assertEquals(Arrays.asList("chime.wav", server.url("/lists/beep.wav"), server.url("/other/ping.mp3"),
                    "ping.wav"), Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2),
                    playlist.getUri(3)));
            assertEquals(4, playlist.size());
            AudioItem listed = playlist.getItem(1);
            // A listed track takes its title from EXTINF, its description from the list row, and
            // type REMOTE.
            assertEquals(Arrays.asList("Remote beep", "From the list", "REMOTE"),
                    Arrays.asList(listed.title, listed.description, listed.type.name()));
            // Without an EXTINF line, the title is the last path segment.
            assertEquals("ping.mp3", playlist.getItem(2).title);

            // If the list URL is not served, build returns null instead of a playlist without the
            // row.
            assertNull(new Playlist.PlaylistBuilder("Audio476056", "Tones").addTracks(
                    new String[] {server.url("/missing.m3u")}, new String[] {"List"}, new String[] {"d"},
                    new String[] {"playlist"}).build());
        }
    }
}
