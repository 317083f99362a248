/*
 * Drives the Audio218401 playlist screen end to end under Robolectric. setUp opens it from the
 * first row of MainActivity's list, using the intent that click started, and lets ScreenHost run
 * its services. Each test then acts through the host's taps, clicks, menus and context menus, and
 * checks the views, the playlist manager and the audio service. tearDown stops the host so no test
 * inherits another's playback.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.content.Intent;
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
public class Audio218401Test {

    private ScreenHost host;
    private ActivityController<Audio218401> controller;
    private Audio218401 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView entries = home.findViewById(R.id.list);
        // Clicking row 0 makes MainActivity start the screen; the recorded intent is passed to
        // buildActivity so the screen gets the same extras a real launch would.
        entries.performItemClick(null, 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio218401.class, open).setup().visible();
        screen = controller.get();
        host.runServices();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void opensWithItsTitleAndTheExpandedTracksAndRefreshExpandsAgain() throws Exception {
        assertEquals(screen.getString(R.string.Audio218401_activity_title), screen.getTitle().toString());
        // Six rows running from Morning Song to Episode 2 pin the list as it is shown after
        // loading, expanded tracks included.
        assertEquals(6, ScreenHost.rows(screen).getAdapter().getCount());
        assertEquals("Morning Song", ScreenHost.rowTitle(screen, 0));
        assertEquals("Episode 2", ScreenHost.rowTitle(screen, 5));
        assertEquals(PlaylistStatus.SAVED, Audio218401_PlaylistManager.getStatus(screen));

        Playlist before = Audio218401_PlaylistManager.getCurrentPlaylist();
        host.menu(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio218401_PlaylistManager.getStatus(screen));
        // Identity check: a refresh must replace the current playlist object rather than edit it
        // in place, and the status must still be SAVED afterwards.
        assertTrue(before != Audio218401_PlaylistManager.getCurrentPlaylist());
        assertEquals("Episode 1", ScreenHost.rowTitle(screen, 4));
    }

    @Test
    public void refreshWhileATrackPlaysKeepsThePlayingTrackCurrent() throws Exception {
        host.tap(screen, 4);
        // With newEpisode set, the next refresh brings a new episode, which appears at row 4 and
        // pushes Episode 1 down.
        host.newEpisode = true;
        host.menu(screen, R.id.refresh);
        assertEquals("Episode 3", ScreenHost.rowTitle(screen, 4));
        // After the rows shift, the service still has Episode 1 current, and next goes to Episode
        // 2. The current track is followed by item, not by row position.
        assertEquals("Episode 1", host.audioService.getPlaylist().getCurrentItem().title);
        host.click(screen, R.id.next);
        assertEquals("Episode 2", host.audioService.getCurrentItem().title);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        host.tap(screen, 1);
        AudioService service = host.audioService;
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Evening Song", service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // A one-minute track shows 1:00 through TimeFormatter's m:ss format.
        assertEquals("1:00", ScreenHost.text(screen, R.id.time_total));

        // Idling 2.1 s of main-looper time lets the screen's periodic update run; 2100 ms shows as
        // 0:02 because partial seconds are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", ScreenHost.text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, then idles so the seek
        // reaches the service and the labels; 30000 ms shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", ScreenHost.text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next and prev still work while paused: from Evening Song at row 1, next gives Concert
        // Recording and prev returns.
        host.click(screen, R.id.next);
        assertEquals("Concert Recording", service.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Evening Song", service.getCurrentItem().title);
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", ScreenHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndTheIndicatorsAndOutliveTheScreen() throws Exception {
        // The repeat indicator cycles the mode. One tap from the starting mode gives ONE_TRACK,
        // and after the menu picks all tracks, one tap gives OFF.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        host.menu(screen, R.id.repeat_mode_all);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        host.click(screen, R.id.indicator_shuffle);
        host.menu(screen, R.id.shuffle_mode_off);
        host.menu(screen, R.id.shuffle_mode_on);
        host.menu(screen, R.id.repeat_mode_single);

        // The screen is destroyed and a new one is built with no intent, so the restored shuffle
        // and repeat choices can only come from state that outlives the activity.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio218401.class).setup().get();
        host.runServices();
        ScreenHost.assertModesRestored(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackAnswers() throws Exception {
        host.menu(screen, R.id.share);
        // With nothing playing, share sends a fixed text. The share item in row 2's context menu
        // sends that row's title followed by its URI.
        assertEquals("Listening to Nella Kharisma", ScreenHost.sharedText(screen));
        ScreenHost.contextMenu(screen, 2, 4);
        assertEquals("Listening to Concert Recording " + ScreenHost.BASE + "/audio/remote.wav", ScreenHost.sharedText(screen));

        host.tap(screen, 0);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Morning Song", ScreenHost.sharedText(screen));
        // Tapping row 0 makes Morning Song the shared track, yet goto_current_track still answers
        // with the no_current_track toast.
        host.menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // Passes a supplier, so ScreenHost reads screen.trackInfoTask whenever it asks rather than
        // once at this call.
        return ScreenHost.trackInfo(screen, position, () -> screen.trackInfoTask);
    }

    @Test
    public void trackInfoShowsTheRowsThatHaveValues() throws Exception {
        AlertDialog live = trackInfo(3);
        // Row 3 is a live stream. Its title section joins the item title and the page's
        // now-playing title with a blank line, the listener counts land in the stream section, and
        // the artist section, having no value, comes back null.
        assertEquals("Live Radio\n\nMorning Show", ScreenHost.section(live, R.id.title_text));
        assertTrue(ScreenHost.section(live, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(null, ScreenHost.section(live, R.id.artist_text));
        // Robolectric prepares a managed dialog only when it is created, so the next one is made anew.
        screen.removeDialog(2);

        // The shadow retriever answers only for a source equal to this URL plus an empty header
        // map. That is the same pair StreamMetadataTask passes, so row 2's remote file gets the
        // artist tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ScreenHost.BASE + "/audio/remote.wav",
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        AlertDialog remote = trackInfo(2);
        assertEquals("Concert Recording", ScreenHost.section(remote, R.id.title_text));
        // Only the artist was registered, so album reads back as "" and its section is null. The
        // description comes from the playlist item, not from the file.
        assertEquals("The Band", ScreenHost.section(remote, R.id.artist_text));
        assertEquals(null, ScreenHost.section(remote, R.id.album_text));
        assertEquals("A recording from the web", ScreenHost.section(remote, R.id.description_text));

        // Showing dialog 3 directly and idling must end in the unable_to_get_track_info toast.
        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundGoesThroughBothPermissionsToTheRingtoneService() throws Exception {
        // Row 1 goes through both permission prompts to become the ringtone. Item 3 of row 0's
        // context menu then sets the alarm sound.
        host.setSoundThroughBothPermissions(screen, 1, 1, false);
        host.assertSound("Audio218401", "Evening Song", RingtoneManager.TYPE_RINGTONE);

        ScreenHost.contextMenu(screen, 0, 3);
        host.assertSound("Audio218401", "Morning Song", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsStarted() throws Exception {
        host.assertBlinksOnlyWhileStarted(screen, controller);
    }

    @Test
    public void theScreenKeepsItsStateAcrossAConfigurationChange() throws Exception {
        // Opening row 3's track info and tapping row 4 before recreate makes one check cover both
        // the dialog fields and the playing track's title surviving the configuration change.
        trackInfo(3);
        host.tap(screen, 4);
        controller.recreate();
        screen = controller.get();
        host.runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live Radio\n\nMorning Show", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        assertEquals("Episode 1", ScreenHost.text(screen, R.id.track_title));
        ScreenHost.assertRecreatedWhileExpandingShowsTheTracks(controller, "218401");
    }
}
