package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
        controller = Robolectric.buildActivity(Audio218936.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        host.runServices();
    }

    @After
    public void tearDown() {
        host.stop();
        Audio218936_PlaylistManager.setLoadedPlaylist(null);
        DataSource.reset();
    }

    private ListView rows() {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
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
        assertEquals("Playlist Two", screen.getTitle().toString());
        assertEquals(6, rows().getAdapter().getCount());
        assertEquals("Sunrise", rowTitle(0));
        assertEquals("Episode 2", rowTitle(5));
        assertEquals(PlaylistStatus.SAVED, Audio218936_PlaylistManager.getStatus(screen));

        Playlist before = Audio218936_PlaylistManager.getLoadedPlaylist();
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio218936_PlaylistManager.getStatus(screen));
        assertTrue(before != Audio218936_PlaylistManager.getLoadedPlaylist());
        assertEquals("Episode 1", rowTitle(4));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        rows().getChildAt(1).performClick();
        host.runServices();
        AudioService service = host.audioService;
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Rain on the Roof", service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Rain on the Roof", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Studio Interview", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Rain on the Roof", service.getCurrentItem().title);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndTheIndicatorsAndOutliveTheScreen() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        click(R.id.indicator_shuffle);
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);

        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio218936.class).setup().get();
        host.runServices();
        assertEquals(6, rows().getAdapter().getCount());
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
        assertEquals("Listening to Studio Interview " + ScreenHost.BASE + "/audio/interview.wav", sharedText());

        rows().getChildAt(0).performClick();
        host.runServices();
        menu(R.id.share);
        assertEquals("Listening to Sunrise", sharedText());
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
        if (screen.metadataTask != null) {
            screen.metadataTask.get();
            ScreenHost.idle();
        }
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        // Robolectric prepares a managed dialog only when it is created, so the next one is made anew.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        AlertDialog live = trackInfo(3);
        assertEquals("City Radio\n\nMorning Show", section(live, R.id.title_text));
        assertTrue(section(live, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

        // Every asset the screen opens is one data source here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Chorus");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        AlertDialog tags = trackInfo(0);
        assertEquals("Sunrise", section(tags, R.id.title_text));
        assertEquals("Dawn Chorus", section(tags, R.id.artist_text));
        assertNull(section(tags, R.id.album_text));
        assertEquals("2021", section(tags, R.id.year_text));
        assertNull(section(tags, R.id.shoutcast_text));
        assertEquals("Birds at dawn", section(tags, R.id.description_text));

        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStatusPageThatFailsIsNotFetchedAgain() throws Exception {
        String radio = "http://localhost:1/radio";    // nothing listens there
        Audio218936_PlaylistManager.getLoadedPlaylist().getItem(3).uri = radio;
        AlertDialog first = trackInfo(3);
        assertEquals(radio, screen.lastErrorHtml);
        assertEquals("City Radio", section(first, R.id.title_text));
        assertNull(section(first, R.id.shoutcast_text));

        contextMenu(3, 6);
        assertNull(screen.metadataTask);
        ScreenHost.idle();
        assertEquals("City Radio", section((AlertDialog) ShadowDialog.getLatestDialog(), R.id.title_text));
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
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSound("Rain on the Roof", RingtoneManager.TYPE_RINGTONE);

        contextMenu(3, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        contextMenu(0, 3);
        assertSound("Sunrise", RingtoneManager.TYPE_ALARM);
    }

    private void assertSound(String title, int type) {
        Intent set = shadowOf(host.app).getNextStartedService();
        String extra = "com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.";
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals("Audio218936", set.getStringExtra(extra + "AUDIO_FOLDER"));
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
        assertEquals("City Radio\n\nMorning Show", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        assertEquals("Episode 1", text(R.id.track_title));
    }
}
