package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ImageView;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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

    private ListView rows() {
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    private String rowTitle(int position) {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.title)).getText().toString();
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
    private void contextMenu(int position, int group) throws Exception {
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
    public void opensWithItsTitleAndTheExpandedTracksAndRefreshExpandsAgain() throws Exception {
        assertEquals(screen.getString(R.string.Audio218401_activity_title), screen.getTitle().toString());
        assertEquals(6, rows().getAdapter().getCount());
        assertEquals("Morning Song", rowTitle(0));
        assertEquals("Episode 2", rowTitle(5));
        assertEquals(PlaylistStatus.SAVED, Audio218401_PlaylistManager.getStatus(screen));

        Playlist before = Audio218401_PlaylistManager.getCurrentPlaylist();
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio218401_PlaylistManager.getStatus(screen));
        assertTrue(before != Audio218401_PlaylistManager.getCurrentPlaylist());
        assertEquals("Episode 1", rowTitle(4));
    }

    @Test
    public void refreshWhileATrackPlaysKeepsThePlayingTrackCurrent() throws Exception {
        rows().getChildAt(4).performClick();
        host.runServices();
        host.newEpisode = true;
        menu(R.id.refresh);
        assertEquals("Episode 3", rowTitle(4));
        assertEquals("Episode 1", host.audioService.getPlaylist().getCurrentItem().title);
        click(R.id.next);
        assertEquals("Episode 2", host.audioService.getCurrentItem().title);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        rows().getChildAt(1).performClick();
        host.runServices();
        AudioService service = host.audioService;
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Evening Song", service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Concert Recording", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Evening Song", service.getCurrentItem().title);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndTheIndicatorsAndOutliveTheScreen() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        click(R.id.indicator_shuffle);
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);

        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio218401.class).setup().get();
        host.runServices();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackAnswers() throws Exception {
        menu(R.id.share);
        assertEquals("Listening to Nella Kharisma", sharedText());
        contextMenu(2, 4);
        assertEquals("Listening to Concert Recording " + ScreenHost.BASE + "/audio/remote.wav", sharedText());

        rows().getChildAt(0).performClick();
        host.runServices();
        menu(R.id.share);
        assertEquals("Listening to Morning Song", sharedText());
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The info dialog's text of a section, or null when the section is hidden. */
    private static String section(AlertDialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private AlertDialog trackInfo(int position) throws Exception {
        contextMenu(position, 6);
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get();
            ScreenHost.idle();
        }
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheRowsThatHaveValues() throws Exception {
        AlertDialog live = trackInfo(3);
        assertEquals("Live Radio\n\nMorning Show", section(live, R.id.title_text));
        assertTrue(section(live, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(null, section(live, R.id.artist_text));
        // Robolectric prepares a managed dialog only when it is created, so the next one is made anew.
        screen.removeDialog(2);

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ScreenHost.BASE + "/audio/remote.wav",
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        AlertDialog remote = trackInfo(2);
        assertEquals("Concert Recording", section(remote, R.id.title_text));
        assertEquals("The Band", section(remote, R.id.artist_text));
        assertEquals(null, section(remote, R.id.album_text));
        assertEquals("A recording from the web", section(remote, R.id.description_text));

        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundGoesThroughBothPermissionsToTheRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSound("Evening Song", RingtoneManager.TYPE_RINGTONE);

        contextMenu(0, 3);
        assertSound("Morning Song", RingtoneManager.TYPE_ALARM);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void assertSound(String title, int type) {
        Intent set = shadowOf(app()).getNextStartedService();
        String extra = "com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.";
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals("Audio218401", set.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(type, set.getIntExtra(extra + "RINGTONE_TYPE", 0));
    }

    @Test
    public void theScreenKeepsItsStateAcrossAConfigurationChange() throws Exception {
        trackInfo(3);
        rows().getChildAt(4).performClick();
        host.runServices();
        controller.recreate();
        screen = controller.get();
        host.runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live Radio\n\nMorning Show", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        assertEquals("Episode 1", text(R.id.track_title));
    }
}
