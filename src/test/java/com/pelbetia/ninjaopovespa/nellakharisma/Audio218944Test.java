/*
 * Runs the launcher's fourth playlist screen under Robolectric against the shared AudioService,
 * with ScreenHost standing in for the services and the row, menu and dialog plumbing. setUp opens
 * the screen through launcher row 3 and runs the started services. tearDown stops the services,
 * clears Audio218944_PlaylistManager's static current playlist and resets Robolectric's
 * DataSource, so the descriptor transform from the track-info test cannot reach later tests. The
 * tests also follow the playlist through a stop and restart, read the seek bar and the blinking
 * paused time directly, and cover an asset the app does not ship.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio218944Test {

    /**
     * Owns the service instances; runServices follows every build, restart or recreate so started
     * work has run before checks.
     */
    private ScreenHost host;
    private ActivityController<Audio218944> controller;
    private Audio218944 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 3, 3);
        // Built from the intent the launcher's row 3 click started, so title and extras are the
        // launcher's.
        controller = Robolectric.buildActivity(Audio218944.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        host.runServices();
    }

    @After
    public void tearDown() {
        host.stop();
        Audio218944_PlaylistManager.setCurrentPlaylist(null);
        // Robolectric's DataSource keeps the descriptor transform and registered tags in static
        // state, so it is reset after every test.
        DataSource.reset();
    }

    @Test
    public void opensWithItsExpandedTracksWhichRefreshExpandsAndARestartLoads() throws Exception {
        assertEquals("Playlist Four", screen.getTitle().toString());
        assertEquals(6, ScreenHost.rows(screen).getAdapter().getCount());
        assertEquals("Episode 2", ScreenHost.rowTitle(screen, 5));
        // getStatus reports SAVED once the expanded list is stored on opening.
        assertEquals(PlaylistStatus.SAVED, Audio218944_PlaylistManager.getStatus(screen));

        Playlist expanded = Audio218944_PlaylistManager.getCurrentPlaylist();
        // Refresh builds a new Playlist object, which assertNotSame checks by identity.
        host.menu(screen, R.id.refresh);
        Playlist refreshed = Audio218944_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, refreshed);
        // Stopping and restarting the screen reloads the list, so after runServices the manager
        // again holds a different object from the refreshed one.
        controller.stop().restart().start();
        host.runServices();
        assertNotSame(refreshed, Audio218944_PlaylistManager.getCurrentPlaylist());
        // Tapping row 4 hands the service the very object the manager now holds, so playback
        // follows the reloaded list.
        host.tap(screen, 4);
        assertSame(Audio218944_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());
        assertEquals("Episode 1", host.audioService.getCurrentItem().title);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        AudioService service = host.audioService;
        // While row 2 plays, the play button is GONE and the total reads 1:00.
        host.tap(screen, 2);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Studio Interview", ScreenHost.text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("1:00", ScreenHost.text(screen, R.id.time_total));
        // Idling 2100 ms on the main looper clock gives two whole elapsed seconds, shown as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", ScreenHost.text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user drag to 30000 ms; here the seek bar's own progress is checked after the looper
        // idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals(30000, seekBar.getProgress());

        // Pausing brings back the play button; 500 ms later the elapsed time is INVISIBLE, the
        // hidden half of its blink.
        host.click(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Resuming shows the elapsed time again, so the blink stops while playing.
        host.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Next goes from row 2 to the live row 3, and prev back to row 2.
        host.click(screen, R.id.next);
        assertEquals("City Radio", service.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Studio Interview", service.getCurrentItem().title);
        // Stop from the menu resets the elapsed time to 0:00.
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", ScreenHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndTheIndicatorsAndOutliveTheScreen() throws Exception {
        // The shuffle indicator turns shuffle on with a toast; the menu then turns it off.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        host.menu(screen, R.id.shuffle_mode_off);
        // From OFF the repeat indicator moves to ONE_TRACK; after the menu sets all, the indicator
        // moves to OFF with the repeat-off toast.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        host.menu(screen, R.id.repeat_mode_all);
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.repeat_mode_single);

        // A fresh screen with no intent must take shuffle off and repeat single from the service,
        // which outlives the destroyed screen.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio218944.class).setup().get();
        host.runServices();
        ScreenHost.assertModesRestored(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackAnswers() throws Exception {
        // With nothing played, the menu's share sends the generic listening line.
        host.menu(screen, R.id.share);
        assertEquals("Listening to Nella Kharisma", ScreenHost.sharedText(screen));
        // Entry 4 of live row 3's context menu shares its title followed by its stream address.
        ScreenHost.contextMenu(screen, 3, 4);
        assertEquals("Listening to City Radio " + ScreenHost.BASE + "/live", ScreenHost.sharedText(screen));

        // After row 0 plays and is stopped, share still names that track, while Go to current
        // track answers that there is none.
        host.tap(screen, 0);
        host.menu(screen, R.id.stop);
        host.menu(screen, R.id.share);
        assertEquals("Listening to First Light", ScreenHost.sharedText(screen));
        host.menu(screen, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it is created, so each one is made anew.
        screen.removeDialog(2);
        return ScreenHost.trackInfo(screen, position, () -> screen.trackInfoTask);
    }

    @Test
    public void trackInfoShowsTheRowsThatHaveValues() throws Exception {
        // The live row's title joins the show name after a blank line; listener counts sit in the
        // shoutcast section and artist is empty.
        AlertDialog live = trackInfo(3);
        assertEquals("City Radio\n\nMorning Show", ScreenHost.section(live, R.id.title_text));
        assertTrue(ScreenHost.section(live, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertNull(ScreenHost.section(live, R.id.artist_text));

        // Robolectric tells file descriptors apart by identity, and the screen opens its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only the year is registered for the asset, so the album section reads null while the
        // description still shows.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        AlertDialog asset = trackInfo(1);
        assertEquals("Night Bell", ScreenHost.section(asset, R.id.title_text));
        assertNull(ScreenHost.section(asset, R.id.album_text));
        assertEquals("2021", ScreenHost.section(asset, R.id.year_text));
        assertEquals("A bell at the end of the day", ScreenHost.section(asset, R.id.description_text));

        // The remote track's artist is keyed by its URL with an empty header map, in the form the
        // screen's retriever lookup matches.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ScreenHost.BASE + "/audio/interview.wav",
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        assertEquals("The Host", ScreenHost.section(trackInfo(2), R.id.artist_text));

        // An asset the app no longer ships (a saved list may name one) still shows its title.
        Audio218944_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "gone.wav";
        // Row 0 still shows its title from the playlist, while its year section is empty.
        AlertDialog gone = trackInfo(0);
        assertEquals("First Light", ScreenHost.section(gone, R.id.title_text));
        assertNull(ScreenHost.section(gone, R.id.year_text));
        // Showing dialog 3 directly ends in the unable-to-get-track-info toast instead of a
        // dialog.
        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundGoesThroughBothPermissionsToTheRingtoneService() throws Exception {
        // Row 1 through context entry 2 with both permissions granted records a notification sound
        // filed under Audio218944.
        host.setSoundThroughBothPermissions(screen, 1, 2, true);
        host.assertSound("Audio218944", "Night Bell", RingtoneManager.TYPE_NOTIFICATION);

        // Entry 3 on live row 3 refuses the alarm sound with a toast.
        ScreenHost.contextMenu(screen, 3, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsStarted() throws Exception {
        // The shared check gets the controller so it can stop and start the screen around the
        // blink.
        host.assertBlinksOnlyWhileStarted(screen, controller);
    }

    @Test
    public void theScreenKeepsItsStateAcrossAConfigurationChange() throws Exception {
        // Opens live row 3's track info and plays row 4 before recreating; the dialog flag, its
        // title and shoutcast text and the playing title survive.
        trackInfo(3);
        host.tap(screen, 4);
        controller.recreate();
        screen = controller.get();
        host.runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("City Radio\n\nMorning Show", screen.trackTitle);
        assertTrue(screen.trackShoutcast.contains("Listeners: 12 (9 unique)"));
        assertEquals("Episode 1", ScreenHost.text(screen, R.id.track_title));
        // Finally repeats a recreate while the list is still expanding, named by "218944".
        ScreenHost.assertRecreatedWhileExpandingShowsTheTracks(controller, "218944");
    }
}
