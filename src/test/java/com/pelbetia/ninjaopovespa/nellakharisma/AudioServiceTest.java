/*
 * Drives AudioService and SoundboardService through the Intents their screens send, by calling
 * onStartCommand directly and then draining the main looper so every posted callback has run
 * before the asserts. Advancing the looper clock with play stands in for listening, so a track's
 * position moves and its end is reached after 1000 ms. Results are read back from the application
 * shadow's broadcasts: states() collects and clears STATE_CHANGED extras, while last() finds the
 * newest broadcast of one kind without clearing anything. Each test builds a fresh service over
 * the same playlist, and tearDown clears the shadow player's static setup.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio service and the soundboard through their commands, as the screens send them; the
 * host's part is the media info Robolectric's MediaPlayer plays (each track 1 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for every action, extra and broadcast name the tests build, such as
     * extra.TRACK_INDEX, broadcast.STATE_CHANGED or soundboard.action.PLAY.
     */
    private static final String P = "com.pelbetia.ninjaopovespa.nellakharisma.";

    private Application app;
    private Playlist list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source prepares as a 1000 ms track with no preparation delay, which is why
        // getDuration reads 1000 and why idling 1000 ms reaches a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The tests use items 0 to 2, and the repeat test treats item 2 as the last one.
        list = PlaylistTest.list("Audio218401/playlist", 3);
    }

    @After
    public void tearDown() {
        // The provider and any queued exceptions are static on the shadow, so without this reset
        // they would carry into the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    private <T extends AudioService> T start(Class<T> type) {
        // create() runs only onCreate; the builder never calls onStartCommand, so command() feeds
        // every intent by hand.
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(list);
        return service;
    }

    private static void command(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra at all, which lets a test reach the
        // service's own choice of track instead of an explicit -1.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs what the command posted, such as prepare completion, so both Preparing and
        // Playing have been broadcast before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(Duration time) {
        // idleFor also moves the clock, so the shadow player's position advances by the given time
        // and a 1000 ms step runs the completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The STATE of each STATE_CHANGED sent since the last call, in order. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                // Runs on every matching broadcast, so a STATE_CHANGED sent without
                // CATEGORY_DEFAULT fails whichever test reads states.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        // Clearing makes each call return only what happened since the previous one; a bare
        // states() call is used just to discard earlier broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                // Later matches overwrite earlier ones, so the newest wins; null means none was
                // sent since the last clear.
                found = intent;
            }
        }
        return found;
    }

    private static List<String> seq(String... states) {
        return java.util.Arrays.asList(states);
    }

    private static boolean playerPlays(AudioService service) {
        // Reads the shadow's own state machine, so it checks that the real MediaPlayer was
        // started, not just what the service reports.
        return shadowOf(service.activePlayer.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void aPlayIntentPlaysTheTrackAndEachCommandDoesWhatItSays() {
        AudioService service = start(AudioService.class);
        command(service, service.getPlayAction(), 1);
        assertEquals(seq("Preparing", "Playing"), states());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(playerPlays(service));
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, list.playerState);
        assertEquals(list.getItem(1).title, service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(list.getItem(1).title, notification.extras.getString(Notification.EXTRA_TEXT));

        command(service, service.getPauseAction(), -1);
        assertEquals(seq("Paused"), states());
        assertFalse(playerPlays(service));
        play(Duration.ofMillis(300));
        // Playing the paused index again resumes instead of restarting, so only Playing is
        // broadcast, with no Preparing.
        command(service, service.getPlayAction(), 1);
        assertEquals("the paused track resumes", seq("Playing"), states());
        assertTrue(playerPlays(service));

        // Skip from item 1 prepares item 2 on a new player, hence Preparing before Playing.
        command(service, service.getSkipAction(), -1);
        assertEquals(seq("Preparing", "Playing"), states());
        assertSame(list.getItem(2), service.getCurrentItem());
        command(service, service.getPreviousAction(), -1);
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(last("TRACK_CHANGED") != null);

        // Discards what skip and previous broadcast, so only the stop's states are checked.
        states();
        command(service, service.getStopAction(), -1);
        assertEquals(seq("Stopped"), states());
        // After stop the service has dropped its player, so position reads -1, and it has left the
        // foreground and stopped itself.
        assertNull(service.activePlayer);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPlayWithoutATrackIndexStartsAtStartIndex() {
        AudioService service = start(AudioService.class);
        // Set after creation and before the command; the last assert shows the playlist's current
        // index moves along with the service.
        service.startIndex = 2;
        command(service, service.getPlayAction(), -1);
        assertSame(list.getItem(2), service.getCurrentItem());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackStartsTheNextOneUnderTheRepeatMode() {
        AudioService service = start(AudioService.class);
        command(service, service.getPlayAction(), 1);
        // One track length: item 1 completes and, under the default OFF mode, item 2 starts
        // playing.
        play(Duration.ofMillis(1000));
        assertSame(list.getItem(2), service.getCurrentItem());
        assertTrue(playerPlays(service));
        states();
        play(Duration.ofMillis(1000));
        // Item 2 is the last, so its end stops playback instead of wrapping to item 0.
        assertEquals("past the last track under OFF", seq("Stopped"), states());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        command(service, service.getPlayAction(), 1);
        play(Duration.ofMillis(1000));
        assertSame(list.getItem(1), service.getCurrentItem());
        // Both the PLAY and the repeat of item 1 prepare anew, so the pair appears twice.
        assertEquals(seq("Preparing", "Playing", "Preparing", "Playing"), states());
        // ONE_TRACK only governs a track reaching its end; an explicit skip still advances.
        command(service, service.getSkipAction(), -1);
        assertSame("a manual next moves on", list.getItem(2), service.getCurrentItem());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Item 2 ending under ALL_TRACKS wraps round to item 0.
        play(Duration.ofMillis(1000));
        assertSame(list.getItem(0), service.getCurrentItem());
    }

    @Test
    public void seekMovesThePositionAndReportsIt() {
        AudioService service = start(AudioService.class);
        command(service, service.getPlayAction(), 0);
        // Seeking to 600 and then playing 100 ms: the broadcast reports the target 600 while the
        // position has moved on to 700.
        service.seekTo(600);
        play(Duration.ofMillis(100));
        assertEquals(600, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(700, service.getPosition());

        // REWIND is a seek to 0 and is reported the same way.
        command(service, service.getRewindAction(), -1);
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(0, service.getPosition());
    }

    @Test
    public void aLiveStreamDoesNotSeek() {
        // Set before the service starts, so item 0 is played as a stream from the first command.
        list.getItem(0).type = AudioItem.TrackType.LIVE_STREAM;
        AudioService service = start(AudioService.class);
        command(service, service.getPlayAction(), 0);
        play(Duration.ofMillis(300));
        // The seek is dropped: no POSITION_CHANGED is sent and the position stays at the 300 ms
        // already played.
        service.seekTo(0);
        assertNull(last("POSITION_CHANGED"));
        assertEquals(300, service.getPosition());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        // Three failures, one per index: item 0 as an asset that isn't there, item 1 through a
        // setDataSource that throws, and item 2 through the error listener after it started.
        list.getItem(0).type = AudioItem.TrackType.ASSET;
        list.getItem(0).title = "Missing";
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getUri(1)), new IOException("gone"));
        AudioService service = start(AudioService.class);
        for (int index = 0; index < 3; index++) {
            command(service, service.getPlayAction(), index);
            if (index == 2) {
                // Index 2 is the only one that starts normally, so its error has to be raised
                // after its command has run.
                shadowOf(service.activePlayer.mediaPlayer).invokeErrorListener(1, 0);
            }
            assertEquals(AudioService.PlayerState.Stopped, service.getState());
            assertEquals(app.getString(R.string.unable_to_play_track, list.getItem(index).title),
                    last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            // Clearing between rounds keeps last("ERROR") tied to the current index.
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void aPassingFocusLossPausesUntilTheFocusComesBackUnlessAutoPlayIsOff() {
        AudioService service = start(AudioService.class);
        command(service, service.getPlayAction(), 0);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The listener from the service's focus request is taken from the shadow, so the test can
        // play the system's part.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);

        // A transient loss pauses, and the gain resumes because auto-play starts out on.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // With auto-play turned off while paused, the same gain leaves the player paused.
        service.setAutoPlay(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void eachSoundboardActionDoesWhatItsNameSays() {
        String a = P + "soundboard.action.";
        SoundboardService board = start(SoundboardService.class);
        command(board, a + "PLAY", 0);
        assertEquals(seq("Preparing", "Playing"), states());
        assertEquals(list.getItem(0).title + " (Playing)", board.getNowPlayingText());
        play(Duration.ofMillis(400));
        // A second PLAY of the playing clip 400 ms in restarts it from 0 and keeps it playing.
        command(board, a + "PLAY", 0);
        assertEquals("a PLAY while playing restarts the clip", 0, board.getPosition());
        assertTrue(playerPlays(board));

        // Nothing has cleared the broadcasts since that restart, so the expected list also shows
        // it sent no state; of these five, PAUSE_IF_PLAYING while paused and PLAY_IF_PAUSED while
        // playing do nothing.
        command(board, a + "PAUSE", -1);
        command(board, a + "PAUSE_IF_PLAYING", -1);
        command(board, a + "PLAY_IF_PAUSED", -1);
        command(board, a + "PLAY_IF_PAUSED", -1);
        command(board, a + "PAUSE_IF_PLAYING", -1);
        assertEquals(seq("Paused", "Playing", "Paused"), states());

        command(board, a + "SKIP", -1);
        assertSame(list.getItem(1), board.getCurrentItem());
        play(Duration.ofMillis(400));
        // REWIND after 400 ms brings the position back to 0.
        command(board, a + "REWIND", -1);
        assertEquals(0, board.getPosition());

        // The URL action carries its address as the intent data, not an index extra, so command()
        // can't build it; the address becomes the current item's uri.
        board.onStartCommand(new Intent(a + "URL", Uri.parse("http://localhost:8000/clip.mp3")), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8000/clip.mp3", board.getCurrentItem().uri);
        assertTrue(playerPlays(board));
        command(board, a + "STOP", -1);
        assertTrue(board.isStopped());
        // Soundboard state broadcasts carry PLAYER_TYPE 2; the 0 is only what would be read if the
        // extra were absent.
        assertEquals(2, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
    }
}
