/*
 * Tests playback in AudioService under Robolectric by driving it the way its screens do: intents
 * go straight to onStartCommand, and the main looper's clock is advanced to stand in for elapsed
 * playing time. Each test gets a fresh service bound through its ServiceBinder, loaded with a
 * two-asset playlist, set to start index 0 and with auto-play off. The playlist object is shared
 * with the service, so the tests read the current track index from the playlist itself. Every data
 * source reports a 4000 ms length, so a track ends after a known stretch of the fake clock.
 */
package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

// AudioService: playing a two-track playlist of assets, pause, resume, stop, and what follows a track
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Track length in milliseconds given to every media source and used to time the end of a
     * track.
     */
    private static final int DURATION = 4000;

    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // Any data source gets a 4000 ms duration and a preparation delay of 0, so a track is
        // prepared as soon as it is set.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        final AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // As the screens do: the binder hands out the service
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
        playlist = new Playlist("Audio269470/test", Arrays.asList(
                new AudioItem("Tone A", "", "Audio269470/tone_a.wav", AudioItem.TrackType.ASSET),
                new AudioItem("Tone B", "", "Audio269470/tone_b.wav", AudioItem.TrackType.ASSET)));
        service.setPlaylist(playlist);
        // Set before any intent is sent, so every test starts from the same start index and
        // auto-play setting.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    /**
     * A trackIndex of -1 means the intent carries no track extra, as with pause, stop and next.
     */
    private void send(final String action, final int trackIndex) {
        final Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (trackIndex != -1) {
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
        }
        // Robolectric does not deliver started intents by itself, so the intent goes straight to
        // onStartCommand with flags 0 and start id 1; idling the main looper then runs whatever
        // the service posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        // Moves the fake clock 4100 ms, 100 ms past the end of a 4000 ms track started at position
        // 0, so that track's completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    @Test
    public void playsPausesResumesAndStops() {
        // Index 1 picks the second item, "Tone B".
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());

        // The screens' receivers hear the state by name
        final List<Intent> broadcasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the broadcast before the final one, so at least one more broadcast is expected
        // after the state change.
        final Intent last = broadcasts.get(broadcasts.size() - 2);
        assertEquals("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED", last.getAction());
        assertEquals("Playing", last.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE"));

        // Lets one second of playing time pass, so the paused position is at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        final int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 1000);

        // Play on the paused track resumes it where it was
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(pausedAt, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track loaded, the position reads as -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void advancesAtTheEndAndStopsAfterTheLastTrackWithRepeatOff() {
        // Repeat is never set in this test, so it runs with the service's default repeat mode.
        send(service.getPlayAction(), 0);
        playToEnd();
        // After 4100 ms the first track has ended and play has moved on to index 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playToEnd();
        // The second end comes at the last track, so playback stops and the index stays at 1
        // instead of wrapping.
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatModesDecideTheTrackAfterTheEnd() {
        // With one-track repeat the ended track starts again, so the index stays 0 and play goes
        // on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Next moves to index 1; with all-tracks repeat, the end of this last track wraps to index
        // 0.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
