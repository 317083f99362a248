/*
 * Exercises AudioCacheService against a loopback HTTP server: downloads, error answers,
 * cancelling, deletion, asset copies, and saving and loading the cache index. Commands go straight
 * to onStartCommand. until() plays Android's part for the services the cache starts in turn, such
 * as a downloader, loader and saver: it creates one instance per class, records each start with
 * its FILENAME extra and pumps the main looper until a condition holds. Results are read from the
 * service's getters and from broadcasts the shadow application recorded, so each assertion relies
 * on until() having drained everything queued before it.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix, used to build action and extra keys and to strip class names in until().
     */
    private static final String P = "com.pelbetia.ninjaopovespa.nellakharisma.";
    /**
     * Not real audio; the tests only check that these bytes arrive intact and that acceptance
     * follows the Content-Type header.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes".getBytes();

    /**
     * Holds the /slow.mp3 answer after its first chunk until counted down; tearDown also counts
     * down so a handler still waiting can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One instance per started service class, kept across until() calls so later intents reach the
     * same object.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Every started service as "ClassName:FILENAME" in start order, checked as whole lists.
     */
    private final List<String> started = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", 200, "audio/mpeg");
        serve("/page.mp3", 200, "text/html; charset=utf-8");
        serve("/broken.mp3", 500, "audio/mpeg");
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the body chunked with no known length, so the client gets the
            // first chunk and then blocks until release.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await();
                out.write(AUDIO);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        service = newService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Answers with a fixed length equal to AUDIO, so the body completes in one write.
     */
    private void serve(String path, int code, String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
    }

    private AudioCacheService newService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Always passes startId 1; the extra is keyed as P + "extra." + name.
     */
    private void command(AudioCacheService target, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        target.onStartCommand(intent, 0, 1);
    }

    /** Runs the services the app starts, one instance per class as Android does, until done. */
    private void until(BooleanSupplier done) throws Exception {
        // Ten seconds in all, after which the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent next;
            // Drains every queued service start; the recorded name is the class name without P,
            // and startId is the running count of starts.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                started.add(name.substring(P.length()) + ":" + next.getStringExtra(P + "extra.FILENAME"));
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                running.get(name).onStartCommand(next, 0, started.size());
            }
            // Idling the main looper runs posted work such as broadcasts, and the short sleep lets
            // download threads and the server progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Status words from STATUS_CHANGE broadcasts for one uri, in send order.
     */
    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : sent("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                found.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return found;
    }

    /**
     * Returns the service's path even when the download ended in error or is still running.
     */
    private String download(String uri, CacheItem.CacheState end) throws Exception {
        command(service, "DOWNLOAD", "FROM_URI", uri);
        until(() -> service.getStatus(uri) == end);
        return service.getPath(uri);
    }

    @Test
    public void downloadFetchesTheFileOnceAndThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "/track.mp3";
        // A first download passes QUEUED, DOWNLOADING, DOWNLOADED, lands under the files
        // directory, and names that path in both progress broadcasts.
        String path = download(uri, CacheItem.CacheState.DOWNLOADED);

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        assertTrue(service.getItem(uri).cached);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(path, sent("DOWNLOADING").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, sent("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));

        // A second request for the same uri ends READY with ALREADY_IN_CACHE; only one
        // FileDownloader was ever started, with a null FILENAME extra.
        download(uri, CacheItem.CacheState.READY);
        assertEquals(uri, sent("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(List.of("FileDownloader:null"), started);
    }

    @Test
    public void htmlAnswerOrServerErrorEndsInError() throws Exception {
        // Both an HTML Content-Type and a 500 answer end in ERROR, leave the uri uncached and
        // leave no file at its path.
        for (String name : new String[] {"/page.mp3", "/broken.mp3"}) {
            String uri = base + name;
            String path = download(uri, CacheItem.CacheState.ERROR);
            assertFalse(service.isCached(uri));
            assertFalse(new File(path).exists());
        }
        assertEquals(2, sent("ERROR").size());
        // The relayed error names the track and carries the downloader's message.
        assertEquals(base + "/page.mp3", sent("ERROR").get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(sent("ERROR").get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
        assertTrue(sent("DOWNLOADED").isEmpty());
    }

    @Test
    public void cancellingARunningDownloadEndsInCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        // Waits only for DOWNLOADING, then for the first chunk on disk, so cancel reaches a
        // download that is really running.
        String path = download(uri, CacheItem.CacheState.DOWNLOADING);
        until(() -> new File(path).length() > 0);

        // Cancelling causes a second service start, which is awaited before the server is
        // released; the blocked read can then return and the download ends CANCELLED.
        service.cancelDownload(uri);
        until(() -> started.size() == 2);
        release.countDown();
        until(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);

        // A cancelled download leaves nothing cached, no partial file and no DOWNLOADED broadcast.
        assertFalse(service.isCached(uri));
        assertFalse(new File(path).exists());
        assertTrue(sent("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyItCannot() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri, CacheItem.CacheState.DOWNLOADED);

        // Delete removes the file, puts the status back to READY and names the path in DELETED.
        command(service, "DELETE", "FROM_URI", uri);
        until(() -> !sent("DELETED").isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertEquals(path, sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));

        // A non-empty folder where the file was cannot be deleted.
        download(uri, CacheItem.CacheState.DOWNLOADED);
        // A non-empty folder now sits at the path, so delete fails: the error message is
        // unable_to_delete_file formatted with the path, FILE names the uri, and the uri stays
        // cached.
        new File(path).delete();
        new File(path, "inside").mkdirs();
        command(service, "DELETE", "FROM_URI", uri);
        until(() -> !sent("ERROR").isEmpty());
        Intent error = sent("ERROR").get(0);
        assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void anAssetIsCopiedIntoTheCacheOrEndsInError() throws Exception {
        // Asset paths are relative to the assets root; the copy runs within the call, returns true
        // and marks the item DOWNLOADED.
        String asset = "Audio218401/bell.wav";
        assertTrue(service.copyAssetToCache(asset));
        assertTrue(service.isCached(asset));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(asset));
        // The cached copy must match the asset byte for byte.
        try (java.io.InputStream in = app.getAssets().open(asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(service.getPath(asset)).toPath()));
        }

        // A path with no asset behind it returns false and leaves the item in ERROR.
        assertFalse(service.copyAssetToCache("bell.wav"));
        assertFalse(service.isCached("bell.wav"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus("bell.wav"));
    }

    @Test
    public void savedIndexLoadsBackIntoAnotherService() throws Exception {
        String uri = base + "/track.mp3";
        // Four fields are set directly, then saved through a started saver service.
        service.setStatus(uri, CacheItem.CacheState.PAUSED);
        service.setValid(uri, true);
        service.setPath(uri, "/some/where.mp3");
        service.setPlayPosition(uri, 1234);
        command(service, "SAVE_CACHE", "FILENAME", "index.dat");
        until(() -> !sent("SAVED").isEmpty());

        // A separate service instance loads the same file and gets back status, path and position;
        // cached reads true after the earlier setValid(true).
        AudioCacheService other = newService();
        command(other, "LOAD_CACHE", "FILENAME", "index.dat");
        until(() -> !sent("LOADED").isEmpty());
        CacheItem item = other.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.PAUSED, item.status);
        assertEquals("/some/where.mp3", item.path);
        assertEquals(1234, item.position);

        // The loaded index still reports its status changes.
        other.setStatus(uri, CacheItem.CacheState.STOPPED);
        until(() -> statuses(uri).contains("STOPPED"));
    }

    @Test
    public void switchingTheIndexFileSavesTheOldOneFirst() throws Exception {
        String uri = base + "/track.mp3";
        command(service, "LOAD_CACHE", "FILENAME", "first.dat");
        until(() -> sent("LOADED").size() == 1);
        // Setting a status creates an item for the uri in the first index.
        service.setStatus(uri, CacheItem.CacheState.QUEUED);

        // SET_ITEM with a new FILENAME saves the current index to first.dat before loading
        // second.dat, in the order started shows, and the item is gone afterwards.
        command(service, "SET_ITEM", "FILENAME", "second.dat");
        until(() -> sent("LOADED").size() == 2);
        assertEquals(List.of("AudioCacheLoader:first.dat", "AudioCacheSaver:first.dat", "AudioCacheLoader:second.dat"), started);
        assertFalse(service.hasItem(uri));
        assertEquals("first.dat", sent("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

        // An unreadable index file gives ERROR and leaves the loaded index in place.
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), AUDIO);
        service.setStatus(uri, CacheItem.CacheState.QUEUED);
        command(service, "LOAD_CACHE", "FILENAME", "bad.dat");
        until(() -> !sent("ERROR").isEmpty());
        assertTrue(service.hasItem(uri));
    }
}
