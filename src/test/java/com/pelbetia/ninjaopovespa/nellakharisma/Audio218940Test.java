/*
 * Drives the launcher's third playlist screen under Robolectric and checks the screen against the
 * shared AudioService, with ScreenHost doing the host's part. setUp taps launcher row 2 and builds
 * the screen from the intent that tap started. It then runs the queued services, so everything the
 * screen started has run before any test. Tests act through ScreenHost taps, clicks, menu picks
 * and context-menu entries, then read back views, toasts, shared text and service state. tearDown
 * stops the host's services and clears the manager's static current playlist, so one test's list
 * cannot carry into the next.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

/**
 * The third playlist screen, opened from the launcher, on its own PlaylistManager and the shared
 * AudioService; ScreenHost does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio218940Test {

    /**
     * Owns the services the screen starts; runServices is called after every build or recreate
     * below so those starts have run before anything is checked.
     */
    private ScreenHost host;
    /**
     * Kept so tests can drive the same screen through pause, stop, destroy, restart and recreate.
     */
    private ActivityController<Audio218940> controller;
    private Audio218940 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 2, 2);
        // The intent comes from the launcher's own click, so the screen gets the title and extras
        // the launcher sets for row 2 rather than a bare intent.
        controller = Robolectric.buildActivity(Audio218940.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        host.runServices();
    }

    @After
    public void tearDown() {
        host.stop();
        // The manager holds its current playlist in a static field that outlives the activity, so
        // it is cleared here to keep tests independent.
        Audio218940_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensWithItsTitleAndTheExpandedTracksAndRefreshExpandsAgain() throws Exception {
        assertEquals("Playlist Three", screen.getTitle().toString());
        // Six rows means the list was already expanded on opening; rows 0 and 5 pin both ends of
        // it.
        assertEquals(6, ScreenHost.rows(screen).getAdapter().getCount());
        assertEquals("Sunrise Tune", ScreenHost.rowTitle(screen, 0));
        assertEquals("Episode 2", ScreenHost.rowTitle(screen, 5));
        assertEquals(PlaylistStatus.SAVED, Audio218940_PlaylistManager.readStatus(screen));

        Playlist before = Audio218940_PlaylistManager.getCurrentPlaylist();
        // Refresh builds a new Playlist object, so the check compares identity with != rather than
        // equals, and the status returns to SAVED with row 4 unchanged.
        host.menu(screen, R.id.refresh);
        assertTrue(before != Audio218940_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio218940_PlaylistManager.readStatus(screen));
        assertEquals("Episode 1", ScreenHost.rowTitle(screen, 4));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        // Tapping row 1 starts playback in the host's service, and the control bar follows: title
        // set, pause button shown.
        host.tap(screen, 1);
        AudioService service = host.audioService;
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Sunset Tune", ScreenHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", ScreenHost.text(screen, R.id.time_total));
        // The track is 1:00 long; idling the main looper clock for 2100 ms gives two whole elapsed
        // seconds, shown as 0:02, so the elapsed time is driven by posted main-looper work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", ScreenHost.text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the seek listener as a user drag (fromUser true) to 30000 ms; after the looper
        // idles the elapsed time reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals("0:30", ScreenHost.text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Next moves from row 1's track to row 2's, and prev brings back row 1's.
        host.click(screen, R.id.next);
        assertEquals("Studio Session", service.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Sunset Tune", service.getCurrentItem().title);
        // Stop from the menu also resets the elapsed time to 0:00.
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", ScreenHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndTheIndicatorsAndOutliveTheScreen() throws Exception {
        // From OFF the repeat indicator goes to ONE_TRACK with a toast; after the menu sets repeat
        // to all, the same indicator moves to OFF.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.repeat_mode_all);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // These last menu picks leave shuffle on and repeat on single before the screen goes away.
        host.menu(screen, R.id.shuffle_mode_off);
        host.menu(screen, R.id.shuffle_mode_on);
        host.menu(screen, R.id.repeat_mode_single);

        // The screen is destroyed and a new one built with no intent, so the modes it shows can
        // only come from the service the host keeps across screens.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio218940.class).setup().get();
        host.runServices();
        ScreenHost.assertModesRestored(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackAnswers() throws Exception {
        // With nothing played yet, the menu's share sends the generic listening line.
        host.menu(screen, R.id.share);
        assertEquals("Listening to Nella Kharisma", ScreenHost.sharedText(screen));
        // Entry 4 of row 2's context menu shares that row's title followed by its web address.
        ScreenHost.contextMenu(screen, 2, 4);
        assertEquals("Listening to Studio Session " + ScreenHost.BASE + "/audio/session.wav", ScreenHost.sharedText(screen));

        // After tapping row 0, the menu's share names that track, and Go to current track answers
        // with the no-current-track toast.
        host.tap(screen, 0);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Sunrise Tune", ScreenHost.sharedText(screen));
        host.menu(screen, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // Removing dialog 2 before each call makes the next showing create and fill it again; the
        // supplier lets ScreenHost wait on whatever trackInfoTask the screen holds at that moment.
        screen.removeDialog(2);
        return ScreenHost.trackInfo(screen, position, () -> screen.trackInfoTask);
    }

    @Test
    public void trackInfoShowsTheStatusPageOrTheFileTagsAndTellsWhenThereIsNone() throws Exception {
        // The live row shows its title and show name joined by a blank line, and its listener
        // counts go to the shoutcast section.
        AlertDialog live = trackInfo(3);
        assertEquals("City Radio\n\nMorning Show", ScreenHost.section(live, R.id.title_text));
        assertTrue(ScreenHost.section(live, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

        // Every file descriptor is keyed as "asset", so tags registered under that key reach
        // whichever descriptor the screen opens for row 0's asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn Songs");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        AlertDialog asset = trackInfo(0);
        assertEquals("Sunrise Tune", ScreenHost.section(asset, R.id.title_text));
        assertEquals("Dawn Songs", ScreenHost.section(asset, R.id.album_text));
        assertEquals("2020", ScreenHost.section(asset, R.id.year_text));
        // A section with no value reads back as null, and an asset never gets a shoutcast section.
        assertNull(ScreenHost.section(asset, R.id.artist_text));
        assertNull(ScreenHost.section(asset, R.id.shoutcast_text));

        // The remote track's tag is keyed by its URL with an empty header map; only the artist is
        // registered, and the description still comes through.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ScreenHost.BASE + "/audio/session.wav",
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Trio");
        AlertDialog remote = trackInfo(2);
        assertEquals("The Trio", ScreenHost.section(remote, R.id.artist_text));
        assertEquals("A session from the web", ScreenHost.section(remote, R.id.description_text));

        // Showing dialog 3 directly ends in the unable-to-get-track-info toast instead of a
        // dialog.
        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundGoesThroughBothPermissionsToTheRingtoneService() throws Exception {
        // Row 1 through context entry 2 with both permissions granted records a notification sound
        // filed under Audio218940.
        host.setSoundThroughBothPermissions(screen, 1, 2, true);
        host.assertSound("Audio218940", "Sunset Tune", RingtoneManager.TYPE_NOTIFICATION);

        // Entry 1 on row 0 sets the ringtone; entry 3 on live row 3 refuses the alarm with a
        // toast.
        ScreenHost.contextMenu(screen, 0, 1);
        host.assertSound("Audio218940", "Sunrise Tune", RingtoneManager.TYPE_RINGTONE);
        ScreenHost.contextMenu(screen, 3, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsStarted() throws Exception {
        // The shared check gets the controller so it can stop and start the screen while watching
        // the paused time.
        host.assertBlinksOnlyWhileStarted(screen, controller);
    }

    @Test
    public void theScreenKeepsItsStateAcrossAConfigurationChange() throws Exception {
        // Opens live row 3's track info and plays row 4, then recreates; the dialog flag, its
        // title and shoutcast text, the playing title and the shown dialog all survive.
        trackInfo(3);
        host.tap(screen, 4);
        controller.recreate();
        screen = controller.get();
        host.runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("City Radio\n\nMorning Show", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        assertEquals("Episode 1", ScreenHost.text(screen, R.id.track_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Finally repeats a recreate while the list is still expanding, named by "218940".
        ScreenHost.assertRecreatedWhileExpandingShowsTheTracks(controller, "218940");
    }
}
