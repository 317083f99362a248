/*
 * Drives the playlist manager's LOAD, SAVE, EXPAND and CANCEL actions by calling onHandleIntent
 * directly, then checks the broadcasts it sends, its stored status and the static current
 * playlist. A local HTTP server serves one podcast feed for EXPAND. Resource arrays are faked as
 * ids mapped to string arrays in ARRAYS, which a manager subclass consults before its real
 * resources. The current playlist and ARRAYS are static, so every test starts and ends by clearing
 * them. sent() must follow each action, because it empties the recorded broadcasts so the next
 * check sees only new ones.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The playlist manager's jobs, driven as the screens drive them. The five managers share their
 * logic, so the jobs run on Audio218401's; the last test checks each manager once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each manager's action prefix is this package prefix plus its class name with the underscore
     * turned into a dot.
     */
    static final String P = "com.pelbetia.ninjaopovespa.nellakharisma.";
    /**
     * Extras are named by this prefix plus a key such as FILENAME or STATUS, and all managers
     * share them.
     */
    static final String X = P + "PlaylistManager.extra.";
    static final String M = P + "Audio218401.PlaylistManager.";
    static final String FILE = "Audio218401_playlist.json";
    /**
     * The part before the slash becomes the playlist's folder, which is why the tests expect
     * "Audio218401".
     */
    static final String ID = "Audio218401/playlist_1";

    /** String arrays the tests give as resource ids; their entries name the test's own server. */
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    static int array(String... entries) {
        // Ids count up from a fixed base in the order arrays are added: the first array after
        // ARRAYS.clear() gets the base and the fourth gets base + 3. Clearing in setUp keeps ids
        // from growing across tests.
        int id = 0x7f990000 + ARRAYS.size();
        ARRAYS.put(id, entries);
        return id;
    }

    static Resources withArrays(Resources base) {
        // Only getStringArray is redirected. Ids not in ARRAYS fall back to the real resources,
        // whose assets, metrics and configuration this copy shares.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] entries = ARRAYS.get(id);
                return entries != null ? entries : super.getStringArray(id);
            }
        };
    }

    /** The real manager, reading the test's arrays as its resources. */
    public static class Manager extends Audio218401_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * It runs on the server's handler thread at each feed request while the test thread assigns
     * it, hence volatile. The cancel test uses it to cancel in the middle of an expand.
     */
    private volatile Runnable onFeedRequest = () -> { };
    private Manager manager;

    @Before
    public void setUp() throws Exception {
        ARRAYS.clear();
        Audio218401_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port, which base() then reads from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            onFeedRequest.run();
            // The feed has three items. The middle one has no enclosure, and the expand test
            // expects only the two items with enclosures to become tracks. The second description
            // is CDATA and must come back as the raw markup.
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"" + base() + "/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Notes only</title></item>"
                    + "<item><title>Episode 2</title><description><![CDATA[<b>Second</b>]]></description>"
                    + "<enclosure url=\"" + base() + "/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The service is built and created through Robolectric so it has a context. The tests then
        // call onHandleIntent on their own thread, so each action finishes before the call
        // returns.
        manager = Robolectric.buildIntentService(Manager.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Audio218401_PlaylistManager.setCurrentPlaylist(null);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static Intent intent(String prefix, String action) {
        return new Intent(prefix + "action." + action);
    }

    /**
     * A maxAge of 0 lets a file of any age load, as the stale test shows.
     */
    private Intent load(long maxAge) {
        return intent(M, "LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * There are four entries, one per track type. The podcast entry is the feed address, and
     * expansion replaces it with the feed's episodes.
     */
    private Intent expand(String feedUri) {
        return intent(M, "EXPAND")
                .putExtra(X + "FILES_RES_ID", array("a.mp3", base() + "/b.mp3", base() + "/live", feedUri))
                .putExtra(X + "TITLES_RES_ID", array("A", "B", "Radio", "Show"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array("a", "b", "radio", "show"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array("asset", "remote", "live", "podcast"))
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** The broadcasts sent since the last call, as "ACTION STATUS". */
    static List<String> sent() {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<String> out = new ArrayList<>();
        for (Intent i : intents) {
            assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
            // Only the last dot-separated part of the action is kept, so a saved action reads
            // "PLAYLIST_SAVED". When a STATUS extra is present, it follows after a space.
            String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            String status = i.getStringExtra(X + "STATUS");
            out.add(status != null ? action + " " + status : action);
        }
        // Clearing the returned list removes the recorded broadcasts, so each call reports only
        // those sent since the previous call.
        intents.clear();
        return out;
    }

    /**
     * Builds a two-track list positioned on its second track with repeat on, makes it current and
     * saves it to FILE. This leaves a PLAYLIST_SAVED broadcast for the caller to drain.
     */
    private Playlist savedList() {
        Playlist p = new Playlist.PlaylistExpander(ID, "Songs").addItems(
                new String[] {"a.mp3", "http://localhost:8000/b.mp3"}, new String[] {"A", "B"},
                new String[] {"a", "b"}, new String[] {"asset", "remote"}).build();
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio218401_PlaylistManager.setCurrentPlaylist(p);
        manager.onHandleIntent(intent(M, "SAVE").putExtra(X + "FILENAME", FILE));
        return p;
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadBringsItBackFresh() {
        Playlist saved = savedList();
        assertEquals(List.of("PLAYLIST_SAVED"), sent());
        assertEquals(PlaylistStatus.SAVED, Audio218401_PlaylistManager.getStatus(app));

        // Clearing the current playlist proves that the one read back below came from the file,
        // not from memory.
        Audio218401_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load(86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), sent());
        assertEquals(PlaylistStatus.FRESH, Audio218401_PlaylistManager.getStatus(app));
        Playlist loaded = Audio218401_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object, equal to the saved one by id and tracks, with title,
        // folder, position and repeat mode restored from the file.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSame(saved));
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals("Songs", loaded.title);
        assertEquals("Audio218401", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("B", loaded.getItem(1).title);
    }

    @Test
    public void anOldFileIsStaleUnlessAnyAgeIsAllowed() throws Exception {
        savedList();
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating the stored timestamp by two days makes the file older than the one-day limit
        // used next.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio218401_PlaylistManager.setCurrentPlaylist(null);
        // Drains the PLAYLIST_SAVED broadcast from savedList so the next check sees only the
        // load's broadcast.
        sent();

        manager.onHandleIntent(load(86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), sent());
        assertNull(Audio218401_PlaylistManager.getCurrentPlaylist());

        // With maxAge 0, the same two-day-old file loads and counts as fresh.
        manager.onHandleIntent(load(0));
        assertEquals(List.of("PLAYLIST_LOADED"), sent());
        assertEquals(PlaylistStatus.FRESH, Audio218401_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsAMissingOrUnreadableFileOrNoName() throws Exception {
        // No file exists under FILE yet, so the load reports NOT_FOUND.
        manager.onHandleIntent(load(0));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), sent());

        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{ not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(load(0));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());

        // Without a FILENAME extra, the manager sends a plain ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED, and nothing becomes current.
        manager.onHandleIntent(intent(M, "LOAD"));
        assertEquals(List.of("ERROR ERROR_LOADING"), sent());
        assertNull(Audio218401_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandTurnsTheArraysIntoTracksAndTheFeedIntoItsEpisodesThenSaves() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = ID;
        // Expansion needs a current playlist. Its id survives expansion, so the expanded list
        // keeps the Audio218401 folder.
        Audio218401_PlaylistManager.setCurrentPlaylist(builder.build());

        manager.onHandleIntent(expand(base() + "/feed.xml"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertEquals(PlaylistStatus.SAVED, Audio218401_PlaylistManager.getStatus(app));
        Playlist p = Audio218401_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, p.id);
        assertEquals("Audio218401", p.folder);
        // The five tracks are three array entries plus the feed's two episodes with enclosures:
        // asset, remote, live, Episode 1, Episode 2. The feed entry itself and the item without an
        // enclosure leave no track.
        assertEquals(5, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).isCacheable());
        assertTrue(p.getItem(2).type.isLiveStream());
        assertEquals(base() + "/ep1.mp3", p.getUri(3));
        assertEquals("Episode 1", p.getItem(3).title);
        assertEquals("<b>Second</b>", p.getItem(4).description);
        assertTrue(p.getItem(4).isCacheable());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandFailsWithoutACurrentPlaylistOrWithAnUnreadableFeed() {
        manager.onHandleIntent(expand(base() + "/feed.xml"));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), sent());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = ID;
        Playlist original = builder.build();
        Audio218401_PlaylistManager.setCurrentPlaylist(original);
        // The server has no handler for /missing.xml, so fetching the feed fails. The current
        // playlist must stay the same object, and nothing may be written to FILE.
        manager.onHandleIntent(expand(base() + "/missing.xml"));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), sent());
        assertSame(original, Audio218401_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveFailsWithoutAPlaylistOrWhenTheFileCannotBeWritten() {
        manager.onHandleIntent(intent(M, "SAVE").putExtra(X + "FILENAME", FILE));
        assertEquals(List.of("ERROR ERROR_SAVING"), sent());

        // A directory under the save name makes opening it for writing fail, which must end as the
        // stored ERROR_SAVING status.
        assertTrue(app.getFileStreamPath("dir.json").mkdirs());
        Audio218401_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        manager.onHandleIntent(intent(M, "SAVE").putExtra(X + "FILENAME", "dir.json"));
        assertEquals(List.of("ERROR ERROR_SAVING"), sent());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio218401_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelEndsARunningExpandAndAnyLaterLoad() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = ID;
        Playlist original = builder.build();
        Audio218401_PlaylistManager.setCurrentPlaylist(original);
        // The cancel arrives from the server thread while the expand on the test thread is
        // fetching the feed.
        onFeedRequest = () -> manager.onStartCommand(intent(M, "CANCEL"), 0, 1);

        manager.onHandleIntent(expand(base() + "/feed.xml"));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), sent());
        assertSame(original, Audio218401_PlaylistManager.getCurrentPlaylist());
        // Cancelling also stops the service itself.
        assertTrue(shadowOf(manager).isStoppedBySelf());

        savedList();
        sent();
        // The cancel stays in effect on this manager instance, so a load started afterwards is
        // reported as cancelled instead of running.
        manager.onHandleIntent(load(0));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), sent());
    }

    @Test
    public void theStaticsReadTheStoredStatus() {
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // The status preferences are named by the action prefix without its trailing dot. Each
            // status is written here directly so the statics are checked against every value.
            app.getSharedPreferences(M.substring(0, M.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", s.name()).commit();
            assertEquals(s, Audio218401_PlaylistManager.getStatus(app));
            assertEquals(s == PlaylistStatus.EXPANDING, Audio218401_PlaylistManager.isExpanding(app));
            assertEquals(s == PlaylistStatus.EXPANDING || s == PlaylistStatus.LOADING,
                    Audio218401_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(s == PlaylistStatus.EXPANDING || s == PlaylistStatus.SAVING,
                    Audio218401_PlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test
    public void eachManagerIsRegisteredAndACancelledExpandReportsOnce() throws Exception {
        List<Class<? extends android.app.IntentService>> managers = List.of(
                Audio218401_PlaylistManager.class, Audio218936_PlaylistManager.class,
                Audio218940_PlaylistManager.class, Audio218944_PlaylistManager.class,
                Audio218946_PlaylistManager.class);
        List<Consumer<Playlist>> setters = List.of(
                Audio218401_PlaylistManager::setCurrentPlaylist, Audio218936_PlaylistManager::setLoadedPlaylist,
                Audio218940_PlaylistManager::setCurrentPlaylist, Audio218944_PlaylistManager::setCurrentPlaylist,
                Audio218946_PlaylistManager::setCurrentPlaylist);
        for (int i = 0; i < managers.size(); i++) {
            Class<? extends android.app.IntentService> type = managers.get(i);
            // getServiceInfo throws if the service is not declared for the application.
            assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, type), 0));
            // For example, Audio218401_PlaylistManager gives P + "Audio218401.PlaylistManager.",
            // which is the same as M.
            String prefix = P + type.getSimpleName().replace('_', '.') + ".";
            android.app.IntentService service = Robolectric.buildIntentService(type).create().get();

            // This load goes through the real IntentService queue, so it runs on the service's
            // worker thread. The loop polls for up to five seconds until its broadcast arrives.
            service.onStartCommand(intent(prefix, "LOAD").putExtra(X + "FILENAME", "none.json"), 0, 1);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            long end = System.currentTimeMillis() + 5000;
            List<String> broadcasts = sent();
            while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                broadcasts = sent();
            }
            assertEquals(type.getSimpleName(), List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);

            // Audio218936's manager sets its playlist through setLoadedPlaylist, which is why the
            // setters are listed beside the classes.
            setters.get(i).accept(new Playlist.PlaylistBuilder(app).build());
            // CANCEL is delivered before EXPAND, and the reflective onHandleIntent call then runs
            // on the test thread. The cancelled expand must report exactly once and store
            // CANCELLED_EXPANDING.
            service.onStartCommand(intent(prefix, "CANCEL"), 0, 2);
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent(prefix, "EXPAND"));
            assertEquals(type.getSimpleName(), List.of("ERROR CANCELLED_EXPANDING"), sent());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), app.getSharedPreferences(
                    prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null));
            // Clears the static playlist so the next manager, and later tests, start without one.
            setters.get(i).accept(null);
        }
    }
}
