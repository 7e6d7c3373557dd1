/*
 * Plays a three-track asset playlist through AudioService, sending its play, pause, stop, next and
 * previous actions straight to onStartCommand and idling the main looper after each.
 * ShadowMediaPlayer reports every source as 3000 ms long, so moving the clock 4 s finishes a
 * track. The tests read state names from the recorded state-change broadcasts and the playlist's
 * current index. With these they check repeat modes, seeking, errors, loading another playlist
 * through its manager, and the foreground notification.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Id of the default playlist, and also the class name that the notification must open.
     */
    private static final String SCREEN = "com.brineria.mobilelegendsringtone.Audio476056";

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private BroadcastRecorder recorder;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source lasts 3000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        recorder = new BroadcastRecorder(context, AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_ERROR, AudioService.BROADCAST_POSITION_CHANGED);
        playlist = tones(SCREEN, "audio476056_chime.wav", "audio476056_beep.wav", "audio476056_ping.wav");
        service.setPlaylist(playlist);
        // handedOver is static, so it is emptied to keep one test's entries out of the next.
        AudioService.handedOver.clear();
    }

    /**
     * Track i gets the text "Tone i" for both text arrays and the type asset; three files give
     * indexes 0 to 2.
     */
    static Playlist tones(String id, String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = "Tone " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, "Tones").addTracks(files, texts, texts, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // -1 leaves the track-index extra out, as the pause, resume, stop, next and previous sends
        // do.
        if (index != -1) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        // Called only for its looper idle, so pending broadcasts reach received before they are
        // read.
        recorder.actions();
        List<String> states = new ArrayList<>();
        for (Intent intent : recorder.received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    private void finishTrack() {
        // Moving the clock 4 s passes the 3000 ms end of the track, so completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void playPauseResumeAndStopFollowTheIntents() {
        send(service.getPlayAction(), 1);

        // Playing index 1 gives Preparing and then Playing; the clock has barely moved, so the
        // position is under 500 ms.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Tone 1", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertTrue(service.getPosition() >= 0 && service.getPosition() < 500);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);

        // The recorder is never cleared, so the states accumulate across the calls.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertFalse(service.hasTrack());
        // After stop, no track is held and the position is -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveByThePlaylistsRules() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2, and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /**
     * Finishing the last track stops playback under the default mode; under ALL_TRACKS it wraps
     * from index 2 to 0; under ONE_TRACK the finished track 0 plays again.
     */
    @Test
    public void completionStopsWrapsOrRepeatsByRepeatMode() {
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePosition() {
        send(service.getPlayAction(), 0);
        service.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();

        // The clock only moves during the idle, so the position sits between 1000 and 1500 ms, and
        // the position broadcast carries the requested 1000.
        assertTrue(service.getPosition() >= 1000 && service.getPosition() < 1500);
        assertEquals(1000, recorder.last(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
    }

    @Test
    public void aSoundThatCannotBeOpenedSendsError() {
        // No asset of this name exists, so opening fails, an error message is broadcast and the
        // service ends stopped.
        service.setPlaylist(tones(SCREEN, "missing.wav"));
        send(service.getPlayAction(), 0);

        assertNotNull(recorder.last(AudioService.BROADCAST_ERROR)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    /**
     * A second playlist is saved as JSON. The play intent carries its id, its manager's action
     * prefix and a PendingIntent that starts the manager's load. The test runs that load by hand
     * and expects the service to switch to the saved playlist and play its track 1.
     */
    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        Playlist saved = tones("com.brineria.mobilelegendsringtone.Audio476058", "audio476058_chime.wav",
                "audio476058_beep.wav");
        new Playlist.PlaylistLoader(saved).save(context, "Audio476058_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio476058_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 7,
                Audio476058_PlaylistManager.createLoadIntent(context, "Audio476058_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(play, 0, 1);
        // The load request that the service fired through the PendingIntent.
        Intent load = shadowOf(context).getNextStartedService();
        Audio476058_PlaylistManager manager = Robolectric.buildService(Audio476058_PlaylistManager.class).create().get();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("audio476058_beep.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    /**
     * The foreground notification shows the track's text, and its content intent opens the class
     * named by the playlist id.
     */
    @Test
    public void theNotificationNamesTheTrackAndOpensItsScreen() {
        send(service.getPlayAction(), 1);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone 1", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
    }
}
