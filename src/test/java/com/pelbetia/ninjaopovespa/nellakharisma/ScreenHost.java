/*
 * Builds the Robolectric surroundings a playlist screen needs, then drives that screen as a user
 * would. The constructor starts an HTTP server on the fixed port behind BASE. It gives every
 * MediaPlayer source a 60-second duration, clears the current playlist, and routes every bind to
 * AudioService to one instance it has already created. stop undoes the server, media and playlist
 * state, and it must run before another ScreenHost is made, because that one cannot bind the port
 * while it is held. Every tap, click and menu pick ends in runServices, so checks made afterwards
 * already see what the started services did.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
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
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * The host's part when a screen runs under Robolectric: the web server that the screens' data
 * names at http://localhost:8642 (a podcast feed, a live stream's status page, audio files), the
 * media info Robolectric's MediaPlayer plays, the AudioService a bind reaches, and running the
 * services a screen starts, which Android would run and Robolectric only records. It also drives
 * a playlist screen as a user would: its rows, buttons, menus and dialogs.
 */
final class ScreenHost {

    /**
     * Uses the same port the constructor binds, so the enclosure URLs the feed lists come back to
     * this server.
     */
    static final String BASE = "http://localhost:8642";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one instance that binds receive and that runServices sends start commands to, so bound
     * and started calls from a screen reach the same object.
     */
    final AudioService audioService;
    private final HttpServer server;
    /** When set, the feed lists a third, newer episode first. */
    volatile boolean newEpisode;

    ScreenHost() throws IOException {
        // Throws if the port is still bound, for example by a ScreenHost that was never stopped. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        server.createContext("/", exchange -> {
            // Only the feed and the status page are matched by exact path. Every other path, such
            // as /audio/episode2.wav, falls through to the WAV asset, so any audio URL plays.
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/feed.xml")) {
                // newEpisode is read on each request, so setting it between two refreshes changes
                // only the next fetch; episode 3 is then listed ahead of 1 and 2.
                body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Weekly Podcast</title>"
                        + (newEpisode ? episode(3) : "") + episode(1) + episode(2) + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/7.html")) {
                // Uses the comma layout that TrackInfoTasksTest shows HtmlFetchTask parsing:
                // current listeners 12, online status 1, peak 40, max 100, unique 9, bitrate 128,
                // then the title.
                body = "<html><body>12,1,40,100,9,128,Morning Show</body></html>".getBytes(StandardCharsets.UTF_8);
            } else {
                try (InputStream in = app.getAssets().open("Audio218401/morning.wav")) {
                    body = in.readAllBytes();
                }
            }
            // The fixed length is sent before the bytes are written, so the whole body is written
            // before the exchange is closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // No executor is set, so requests run on the server's own thread rather than the test
        // thread; that is why newEpisode is volatile.
        server.start();
        // Whatever its URL, every data source gets a duration of 60000 ms and a preparation delay
        // of 0, so preparing any track succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Clears a playlist that an earlier test may have left in this static, so each screen
        // starts without one.
        Audio218401_PlaylistManager.setCurrentPlaylist(null);
        // create() runs onCreate once; later start commands go to this same object.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // From here on, binding to this component returns audioService's binder instead of
        // Robolectric's default, so the screen talks to the same service that runServices drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /**
     * Makes one RSS item. For example, episode(2) gives the title "Episode 2" and the enclosure
     * BASE/audio/episode2.wav, which the handler answers with the WAV asset.
     */
    private static String episode(int n) {
        return "<item><title>Episode " + n + "</title><description>Part " + n + " of the show</description>"
                + "<enclosure url=\"" + BASE + "/audio/episode" + n + ".wav\" type=\"audio/wav\"/></item>";
    }

    /**
     * stop(0) closes at once without waiting for open exchanges. The reset and the cleared
     * playlist keep media info and playlist state from carrying over into the next test.
     */
    void stop() {
        server.stop(0);
        ShadowMediaPlayer.resetStaticState();
        Audio218401_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Runs the services started so far, and those they start in turn, delivering their broadcasts.
     */
    void runServices() throws Exception {
        // Runs posted main-thread work first, since that work may be what starts services.
        idle();
        // Idles after each intent, so a service that starts another service or sends a broadcast
        // has it queued and delivered before the next read. The loop ends only when the
        // started-service queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // The class name in the component is the only type information available. A component
            // that is not a Service fails here with ClassCastException.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                // Goes to the shared instance, so its state lasts across starts; every start uses
                // flags 0 and startId 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // onHandleIntent is protected, so it is called through reflection on a newly
                // created service. The work runs synchronously on this thread instead of on
                // IntentService's worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            } else {
                // Any other service gets a fresh instance for each start.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    static void idle() {
        // Runs the main-looper tasks that are due now. Tasks posted with a delay wait until the
        // clock is advanced, as blinks does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores the screen's manager status as EXPANDING, as the manager does while it works, then
     * checks that the screen re-created meanwhile shows the manager's six tracks until the result
     * comes.
     */
    static void assertRecreatedWhileExpandingShowsTheTracks(ActivityController<?> controller, String audioId) {
        // The file name is built from audioId: "218401" gives ...Audio218401.PlaylistManager.
        // commit writes synchronously, so the recreated screen reads EXPANDING.
        controller.get().getSharedPreferences("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId + ".PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        controller.recreate();
        assertEquals(6, rows(controller.get()).getAdapter().getCount());
    }

    /** Whether the screen's time blinks: it hides within two ticks of the blink timer. */
    static boolean blinks(Activity screen) {
        for (int tick = 0; tick < 2; tick++) {
            // Advances the clock by 500 ms per tick and checks after each one. A time view hidden
            // within 1000 ms counts as blinking; one hidden later does not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pauses a tapped track, then checks that the time blinks, stops blinking once the screen
     * stops, and blinks again once it starts.
     */
    void assertBlinksOnlyWhileStarted(Activity screen, ActivityController<?> controller) throws Exception {
        // Row 1 is tapped first so that a track is playing before pause is clicked.
        tap(screen, 1);
        click(screen, R.id.pause);
        assertTrue(blinks(screen));
        // Pause comes before stop because the lifecycle requires that order.
        controller.pause().stop();
        assertFalse(blinks(screen));
        controller.start();
        // Lets work posted by onStart run before blinking is checked.
        idle();
        assertTrue(blinks(screen));
    }

    /** The screen's track list, laid out so that every row has its view. */
    static ListView rows(Activity screen) {
        // The ListView is taken as the recycler container's first child; the cast fails if the
        // layout puts something else there.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        // Measuring and laying out at 720×4000 px makes the list build a child view for every row
        // that fits. getChildAt counts visible children, so a position matches the adapter
        // position only while the list is at its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    static String rowTitle(Activity screen, int position) {
        return ((TextView) rows(screen).getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a row, then runs the services that starts. */
    void tap(Activity screen, int position) throws Exception {
        // Rows are laid out afresh on each call, so the row view clicked is the current one for
        // that position.
        rows(screen).getChildAt(position).performClick();
        runServices();
    }

    /** Clicks a view of the screen, then runs the services that starts. */
    void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** Picks an options menu item, then runs the services that starts. */
    void menu(Activity screen, int id) throws Exception {
        // Picks the item through the shadow, as if the options menu had been opened.
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    static void contextMenu(Activity screen, int position, int group) {
        rows(screen).getChildAt(position).performLongClick();
        idle();
        // Under Robolectric the context menu appears as an AlertDialog whose list adapter holds
        // the MenuItems; both casts rely on that.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by group id, not by position, so the first entry of the group is
            // picked wherever it sits.
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Presses the positive button of the latest dialog. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the share the screen sent last. */
    static String sharedText(Activity screen) {
        // Takes the oldest started activity not yet read, so an earlier start that was never read
        // would be returned instead of the share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Picks Track info from a row's context menu, lets the fetch it starts (the screen's task,
     * read once the entry is picked) end, checks a progress dialog showed and returns the info dialog.
     */
    static AlertDialog trackInfo(Activity screen, int position, Supplier<AsyncTask<?, ?, ?>> task) throws Exception {
        // Group 6 is the Track info entry of the row's context menu.
        contextMenu(screen, position, 6);
        // The supplier is read only after the entry is picked, because that is when the screen
        // creates its task. A null task means there is nothing to wait for.
        AsyncTask<?, ?, ?> fetch = task.get();
        if (fetch != null) {
            // get() waits only for the background work; the idle that follows delivers the result
            // to the main thread.
            fetch.get();
        }
        idle();
        // Searches all dialogs shown so far, because the info dialog is the latest one by now and
        // the progress dialog may already be dismissed.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The info dialog's text of a section, or null when the section is hidden. */
    static String section(AlertDialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // Any visibility other than VISIBLE counts as hidden, so both INVISIBLE and GONE give
        // null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Checks that the next service started is SetRingtoneService, setting the titled track of the
     * screen's folder as the sound of the given RingtoneManager type.
     */
    void assertSound(String folder, String title, int type) {
        // Takes the oldest started service not yet read, so this must follow the step that started
        // SetRingtoneService, with nothing run in between.
        Intent set = shadowOf(app).getNextStartedService();
        String extra = "com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.";
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals(folder, set.getStringExtra(extra + "AUDIO_FOLDER"));
        // Defaults to 0 when the extra is missing, so a missing type fails unless the expected
        // type is 0.
        assertEquals(type, set.getIntExtra(extra + "RINGTONE_TYPE", 0));
    }

    /**
     * Asks to set a row's sound of the given type (its context menu group) while neither the
     * write-settings access nor the storage permission is held: the confirmation, the system
     * write-settings screen, the storage rationale when one is to be shown, then the storage
     * request, under the type as its request code, granted.
     */
    void setSoundThroughBothPermissions(Activity screen, int position, int type, boolean rationale) {
        // Marks storage as mounted, so the storage-permission branch is reached rather than an
        // unmounted-storage path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // Errors the write-settings app op, so the screen finds that access missing and sends the
        // user to the system screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], rationale);
        contextMenu(screen, position, type);
        confirm();
        // That system screen must be the next activity started after the confirmation.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allows the op before the result comes back, so when the screen checks again on return it
        // finds access held.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Replies to the started intent, so the screen gets the request code it used for that
        // start.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        if (rationale) {
            // The storage rationale comes first, then the request.
            confirm();
        }
        assertEquals(type, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        // Robolectric records the permission request but never answers it, so the grant is made
        // and the result is delivered by hand.
        screen.onRequestPermissionsResult(type, storage, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Checks a screen made again after its modes were set: the repeat indicator shows repeat one,
     * and the menu has repeat one and the given shuffle item checked.
     */
    static void assertModesRestored(Activity screen, int shuffleItem) {
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(shuffleItem).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }
}
