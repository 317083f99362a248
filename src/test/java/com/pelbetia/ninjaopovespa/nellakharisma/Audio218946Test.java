/*
 * Checks the fifth playlist screen, opened from launcher row 4: its own rows, its manager's
 * broadcast sequence and saved file, playback in the shared AudioService, and track info through
 * the row context menu. setUp builds the screen from the launcher's intent and runs the started
 * services. tearDown stops the services, clears the manager's static playlist and resets
 * DataSource. managerBroadcasts reads and then clears the application's recorded broadcasts, so
 * each call returns only what was sent since the previous call, and the order of calls matters.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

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

import java.util.List;
import java.util.stream.Collectors;

/**
 * The fifth playlist screen, opened from the launcher's "Playlist Five": Audio218401's screen on
 * its own tracks, Audio218946_PlaylistManager and the four Audio218946 track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio218946Test {

    /**
     * Every manager action starts with this prefix and ends in a status word such as
     * PLAYLIST_SAVED; managerBroadcasts strips the prefix.
     */
    private static final String BROADCAST = "com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.broadcast.";

    private ScreenHost host;
    private ActivityController<Audio218946> controller;
    private Audio218946 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 4, 4);
        Intent open = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio218946.class, open).setup().visible();
        screen = controller.get();
        host.runServices();
    }

    @After
    public void tearDown() {
        host.stop();
        Audio218946_PlaylistManager.setCurrentPlaylist(null);
        DataSource.reset();
    }

    /** The manager's broadcasts since the last call, by their last word. */
    private List<String> managerBroadcasts() {
        // Broadcasts from other senders are filtered out by prefix, and the rest keep their send
        // order.
        List<String> sent = shadowOf(screen.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).filter(action -> action.startsWith(BROADCAST))
                .map(action -> action.substring(BROADCAST.length())).collect(Collectors.toList());
        // Clearing here is what makes the next call see only newer broadcasts.
        shadowOf(screen.getApplication()).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void opensWithItsOwnTracksThroughItsManagerRefreshExpandsAgainAndASecondStartLoadsTheFile() throws Exception {
        assertEquals("Playlist Five", screen.getTitle().toString());
        assertEquals(6, ScreenHost.rows(screen).getAdapter().getCount());
        assertEquals("Bell Tone", ScreenHost.rowTitle(screen, 0));
        assertEquals("Night Radio", ScreenHost.rowTitle(screen, 3));
        assertEquals("Episode 2", ScreenHost.rowTitle(screen, 5));
        // On first opening nothing is saved yet, so the manager reports not loaded, expands the
        // list and saves it, and the file then exists.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio218946_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio218946_playlist.json").exists());

        Playlist before = Audio218946_PlaylistManager.getCurrentPlaylist();
        host.menu(screen, R.id.refresh);
        // Refresh skips loading and goes straight to expand and save.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertTrue(before != Audio218946_PlaylistManager.getCurrentPlaylist());

        // Destroying the screen and running services can broadcast too; those are drained
        // unchecked so the next assertion sees only the new screen's.
        controller.pause().stop().destroy();
        host.runServices();
        managerBroadcasts();
        // A fresh screen with no intent loads the saved file, then saves, and its rows are intact.
        screen = Robolectric.buildActivity(Audio218946.class).setup().get();
        host.runServices();
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals("Episode 1", ScreenHost.rowTitle(screen, 4));
    }

    @Test
    public void aTapPlaysItsTrackThroughTheAudioService() throws Exception {
        host.tap(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals("Quiet Evening", host.audioService.getCurrentItem().title);
        // The folder names this screen's list, showing the shared service plays this screen's
        // playlist.
        assertEquals("Audio218946", host.audioService.getPlaylist().folder);
    }

    /** Picks Track info from the row's context menu and lets its fetch end. */
    private AlertDialog trackInfo(int position) throws Exception {
        // Context entry 6 on the row opens Track info.
        ScreenHost.contextMenu(screen, position, 6);
        // When a fetch runs, get() waits for it and idling the main looper delivers its result to
        // the dialog; with no task, the dialog is read as it is.
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get();
            ScreenHost.idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Robolectric prepares a managed dialog only when it is created, so the next one is made anew.
        screen.removeDialog(2);
        return dialog;
    }

    @Test
    public void trackInfoGoesThroughItsOwnHelpers() throws Exception {
        // The live row shows its title with the show name after a blank line, and its listener
        // counts.
        AlertDialog live = trackInfo(3);
        assertEquals("Night Radio\n\nMorning Show", ScreenHost.section(live, R.id.title_text));
        assertTrue(ScreenHost.section(live, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

        // The host gives the asset files the tags a bell recording carries.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        // The asset shows its title, the registered artist and its playlist description; year has
        // no tag and reads null.
        AlertDialog asset = trackInfo(0);
        assertEquals("Bell Tone", ScreenHost.section(asset, R.id.title_text));
        assertEquals("Bells", ScreenHost.section(asset, R.id.artist_text));
        assertEquals(null, ScreenHost.section(asset, R.id.year_text));
        assertEquals("A short bell in the app", ScreenHost.section(asset, R.id.description_text));

        // An asset the app lacks still shows its title and description.
        Audio218946_PlaylistManager.getCurrentPlaylist().getItem(1).uri = "gone.wav";
        // With the asset missing, the title and description still come from the playlist while
        // artist is empty.
        AlertDialog missing = trackInfo(1);
        assertEquals("Quiet Evening", ScreenHost.section(missing, R.id.title_text));
        assertEquals(null, ScreenHost.section(missing, R.id.artist_text));
        assertEquals("A calm tune in the app", ScreenHost.section(missing, R.id.description_text));

        screen.showDialog(3);
        ScreenHost.idle();
        // Compared against the string resource, so the check follows the app's text.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
