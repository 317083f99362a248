/*
 * Drives the Audio218936 playlist screen end to end under Robolectric, opened from the second row
 * of MainActivity's list. Besides playback, modes, sharing and sounds, it checks asset tags, the
 * memory of a status page that failed, and the refusal to use a live stream as a sound. tearDown
 * stops the host and also clears the loaded playlist and DataSource's transform. Both are static,
 * and one test edits the playlist while another installs a transform, so neither may carry over
 * into the next test.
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

@RunWith(RobolectricTestRunner.class)
public class Audio218936Test {

    private ScreenHost host;
    private ActivityController<Audio218936> controller;
    private Audio218936 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 1, 1);
        // Row 1 of the home list opens this screen; the intent that click started is reused to
        // build it, so it gets the same extras.
        controller = Robolectric.buildActivity(Audio218936.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        host.runServices();
    }

    @After
    public void tearDown() {
        host.stop();
        // Clearing the loaded playlist stops a test's edits to its items, such as a changed uri,
        // from reaching the next test.
        Audio218936_PlaylistManager.setLoadedPlaylist(null);
        // Undoes the file-descriptor transform the tag test installs, so later data sources are
        // matched by their own value again.
        DataSource.reset();
    }

    @Test
    public void opensWithItsTitleAndTheExpandedTracksAndRefreshExpandsAgain() throws Exception {
        assertEquals("Playlist Two", screen.getTitle().toString());
        assertEquals(6, ScreenHost.rows(screen).getAdapter().getCount());
        assertEquals("Sunrise", ScreenHost.rowTitle(screen, 0));
        assertEquals("Episode 2", ScreenHost.rowTitle(screen, 5));
        assertEquals(PlaylistStatus.SAVED, Audio218936_PlaylistManager.getStatus(screen));

        Playlist before = Audio218936_PlaylistManager.getLoadedPlaylist();
        host.menu(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio218936_PlaylistManager.getStatus(screen));
        // Identity check: refresh must load a new playlist object and still leave the status
        // SAVED.
        assertTrue(before != Audio218936_PlaylistManager.getLoadedPlaylist());
        assertEquals("Episode 1", ScreenHost.rowTitle(screen, 4));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        host.tap(screen, 1);
        AudioService service = host.audioService;
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Rain on the Roof", service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", ScreenHost.text(screen, R.id.time_total));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", ScreenHost.text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals("0:30", ScreenHost.text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Play after pause resumes the same track, Rain on the Roof, rather than moving on.
        host.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Rain on the Roof", service.getCurrentItem().title);
        host.click(screen, R.id.next);
        assertEquals("Studio Interview", service.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Rain on the Roof", service.getCurrentItem().title);
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", ScreenHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndTheIndicatorsAndOutliveTheScreen() throws Exception {
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // The repeat indicator also announces the new mode in a toast.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.repeat_mode_all);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        host.click(screen, R.id.indicator_shuffle);
        host.menu(screen, R.id.shuffle_mode_off);
        host.menu(screen, R.id.shuffle_mode_on);
        host.menu(screen, R.id.repeat_mode_single);

        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio218936.class).setup().get();
        host.runServices();
        // The rebuilt screen gets no intent yet still shows all six rows, because the loaded
        // playlist is held by the manager and outlives the destroyed activity.
        assertEquals(6, ScreenHost.rows(screen).getAdapter().getCount());
        ScreenHost.assertModesRestored(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackAnswers() throws Exception {
        host.menu(screen, R.id.share);
        assertEquals("Listening to Nella Kharisma", ScreenHost.sharedText(screen));
        ScreenHost.contextMenu(screen, 2, 4);
        // The share item in row 2's context menu appends that item's URI after its title.
        assertEquals("Listening to Studio Interview " + ScreenHost.BASE + "/audio/interview.wav", ScreenHost.sharedText(screen));

        host.tap(screen, 0);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Sunrise", ScreenHost.sharedText(screen));
        host.menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // Removing dialog 2 after every read, not just once, lets a single test open track info
        // several times and get a freshly built dialog each time.
        AlertDialog info = ScreenHost.trackInfo(screen, position, () -> screen.metadataTask);
        // Robolectric prepares a managed dialog only when it is created, so the next one is made anew.
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        AlertDialog live = trackInfo(3);
        assertEquals("City Radio\n\nMorning Show", ScreenHost.section(live, R.id.title_text));
        assertTrue(ScreenHost.section(live, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

        // Every asset the screen opens is one data source here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform maps every file descriptor, whatever its offset, to the key "asset".
        // Metadata added for that key is then returned for whichever asset the screen opens, here
        // row 0.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Chorus");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        AlertDialog tags = trackInfo(0);
        assertEquals("Sunrise", ScreenHost.section(tags, R.id.title_text));
        assertEquals("Dawn Chorus", ScreenHost.section(tags, R.id.artist_text));
        // Tags the shadow was not given read back as "" in TrackInfo, and their sections are null;
        // an asset also has no stream section.
        assertNull(ScreenHost.section(tags, R.id.album_text));
        assertEquals("2021", ScreenHost.section(tags, R.id.year_text));
        assertNull(ScreenHost.section(tags, R.id.shoutcast_text));
        assertEquals("Birds at dawn", ScreenHost.section(tags, R.id.description_text));

        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStatusPageThatFailsIsNotFetchedAgain() throws Exception {
        String radio = "http://localhost:1/radio";    // nothing listens there
        Audio218936_PlaylistManager.getLoadedPlaylist().getItem(3).uri = radio;
        AlertDialog first = trackInfo(3);
        // The failed URL is remembered in lastBadStatusUrl, and the dialog still opens with just
        // the item title and no stream section.
        assertEquals(radio, screen.lastBadStatusUrl);
        assertEquals("City Radio", ScreenHost.section(first, R.id.title_text));
        assertNull(ScreenHost.section(first, R.id.shoutcast_text));

        ScreenHost.contextMenu(screen, 3, 6);
        // Item 6 of row 3's context menu asks for track info again. Since the URL already failed,
        // no task starts, and after idling the dialog shows the plain title.
        assertNull(screen.metadataTask);
        ScreenHost.idle();
        assertEquals("City Radio", ScreenHost.section((AlertDialog) ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissionsToTheRingtoneService() throws Exception {
        host.setSoundThroughBothPermissions(screen, 1, 1, false);
        host.assertSound("Audio218936", "Rain on the Roof", RingtoneManager.TYPE_RINGTONE);

        ScreenHost.contextMenu(screen, 3, 2);
        // Row 3 is a live stream, so item 2 of its context menu is refused with a toast and never
        // reaches the ringtone service.
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ScreenHost.contextMenu(screen, 0, 3);
        host.assertSound("Audio218936", "Sunrise", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsStarted() throws Exception {
        host.assertBlinksOnlyWhileStarted(screen, controller);
    }

    @Test
    public void theScreenKeepsItsStateAcrossAConfigurationChange() throws Exception {
        // Opening row 3's track info and tapping row 4 before recreate checks that the dialog
        // fields, the stream section and the playing track all survive the configuration change.
        trackInfo(3);
        host.tap(screen, 4);
        controller.recreate();
        screen = controller.get();
        host.runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("City Radio\n\nMorning Show", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        assertEquals("Episode 1", ScreenHost.text(screen, R.id.track_title));
        ScreenHost.assertRecreatedWhileExpandingShowsTheTracks(controller, "218936");
    }
}
