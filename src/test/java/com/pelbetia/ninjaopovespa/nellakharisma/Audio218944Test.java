package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio218944Test {

    private ScreenHost host;
    private ActivityController<Audio218944> controller;
    private Audio218944 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio218944.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        host.runServices();
    }

    @After
    public void tearDown() {
        host.stop();
        Audio218944_PlaylistManager.setCurrentPlaylist(null);
        DataSource.reset();
    }

    private ListView rows() {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    private void tap(int position) throws Exception {
        rows().getChildAt(position).performClick();
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.runServices();
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void contextMenu(int position, int group) {
        rows().getChildAt(position).performLongClick();
        ScreenHost.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                ScreenHost.idle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsExpandedTracksWhichRefreshExpandsAndARestartLoads() throws Exception {
        assertEquals("Playlist Four", screen.getTitle().toString());
        assertEquals(6, rows().getAdapter().getCount());
        assertEquals("Episode 2", ((TextView) rows().getChildAt(5).findViewById(R.id.title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio218944_PlaylistManager.getStatus(screen));

        Playlist expanded = Audio218944_PlaylistManager.getCurrentPlaylist();
        menu(R.id.refresh);
        Playlist refreshed = Audio218944_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, refreshed);
        controller.stop().restart().start();
        host.runServices();
        assertNotSame(refreshed, Audio218944_PlaylistManager.getCurrentPlaylist());
        tap(4);
        assertSame(Audio218944_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());
        assertEquals("Episode 1", host.audioService.getCurrentItem().title);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        AudioService service = host.audioService;
        tap(2);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Studio Interview", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals(30000, seekBar.getProgress());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("City Radio", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Studio Interview", service.getCurrentItem().title);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndTheIndicatorsAndOutliveTheScreen() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);

        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio218944.class).setup().get();
        host.runServices();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackAnswers() throws Exception {
        menu(R.id.share);
        assertEquals("Listening to Nella Kharisma", sharedText());
        contextMenu(3, 4);
        assertEquals("Listening to City Radio " + ScreenHost.BASE + "/live", sharedText());

        tap(0);
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to First Light", sharedText());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    /** The info dialog's text of a section, or null when the section is hidden. */
    private static String section(AlertDialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it is created, so each one is made anew.
        screen.removeDialog(2);
        contextMenu(position, 6);
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get();
        }
        ScreenHost.idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheRowsThatHaveValues() throws Exception {
        AlertDialog live = trackInfo(3);
        assertEquals("City Radio\n\nMorning Show", section(live, R.id.title_text));
        assertTrue(section(live, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertNull(section(live, R.id.artist_text));

        // Robolectric tells file descriptors apart by identity, and the screen opens its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        AlertDialog asset = trackInfo(1);
        assertEquals("Night Bell", section(asset, R.id.title_text));
        assertNull(section(asset, R.id.album_text));
        assertEquals("2021", section(asset, R.id.year_text));
        assertEquals("A bell at the end of the day", section(asset, R.id.description_text));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ScreenHost.BASE + "/audio/interview.wav",
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        assertEquals("The Host", section(trackInfo(2), R.id.artist_text));

        // An asset the app no longer ships (a saved list may name one) still shows its title.
        Audio218944_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "gone.wav";
        AlertDialog gone = trackInfo(0);
        assertEquals("First Light", section(gone, R.id.title_text));
        assertNull(section(gone, R.id.year_text));
        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundGoesThroughBothPermissionsToTheRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        contextMenu(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage rationale comes first, then the request.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(host.app).getNextStartedService();
        String extra = "com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.";
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Night Bell", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals("Audio218944", set.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(extra + "RINGTONE_TYPE", 0));

        contextMenu(3, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenKeepsItsStateAcrossAConfigurationChange() throws Exception {
        trackInfo(3);
        tap(4);
        controller.recreate();
        screen = controller.get();
        host.runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("City Radio\n\nMorning Show", screen.trackTitle);
        assertTrue(screen.trackShoutcast.contains("Listeners: 12 (9 unique)"));
        assertEquals("Episode 1", text(R.id.track_title));
    }
}
