/*
 * Runs HtmlFetchTask, AssetMetadataTask and StreamMetadataTask the way a screen runs them, and
 * records every callback in order in heard. The HTML task reads a status page from a local server
 * whose body the test sets per case. The two tag tasks read metadata that
 * ShadowMediaMetadataRetriever holds, keyed by the exact data source each task opens. finish
 * blocks until a task's background work is done and then idles the main looper, which is what
 * delivers the listener call.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The three track-info tasks as a screen runs them: executed, then ending through their listener on
 * the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String page;
    /**
     * Holds metadata, "url code" strings and TrackInfo objects in the order the callbacks came, so
     * tests can check both the order and the count.
     */
    private final List<Object> heard = new ArrayList<>();

    private final HtmlFetchTask.DownloadListener downloadListener = new HtmlFetchTask.DownloadListener() {
        @Override
        public void onDownloaded(TrackMetadata metadata) {
            heard.add(metadata);
        }

        @Override
        public void onError(String url, int errorCode) {
            // Joins the URL and the code with a space, so a refused page is recorded as, for
            // example, url + " -3".
            heard.add(url + " " + errorCode);
        }
    };

    private final TrackInfoListener infoListener = trackInfo -> heard.add(trackInfo);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served. Given a URL ending in /stream, the first test's success shows
        // that the task reads this path on the same host.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Waits for the task's work, then lets the main thread deliver its result. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() waits for doInBackground; onPostExecute is only posted to the main looper, and the
        // idle that follows runs it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStatusPageBecomesTheStreamsMetadata() throws Exception {
        // After the sixth comma the rest is the title, commas included, and &amp; is decoded; the
        // expected values below map each leading number to its field.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band &amp; Co - Song, Part 2</body></html>";
        finish(new HtmlFetchTask(downloadListener).execute(stream()));

        assertEquals(1, heard.size());
        TrackMetadata metadata = (TrackMetadata) heard.get(0);
        assertEquals(1, metadata.onlineStatus);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band & Co - Song, Part 2", metadata.getTitle());
    }

    @Test
    public void anUnreadableOrUnreachablePageEndsInTheErrorPathWithTheUrl() throws Exception {
        // A body without the comma list ends in error code -3, followed by a call with the empty
        // metadata.
        page = "<html><body>Nothing to see here</body></html>";
        String url = stream();
        finish(new HtmlFetchTask(downloadListener).execute(url));
        assertEquals(url + " -3", heard.get(0));
        assertSame(TrackMetadata.empty(), heard.get(1));

        heard.clear();
        // With the server stopped the connection is refused, which gives code -1, again followed
        // by the empty metadata.
        server.stop(0);
        finish(new HtmlFetchTask(downloadListener).execute(url));
        assertEquals(url + " -1", heard.get(0));
        assertSame(TrackMetadata.empty(), heard.get(1));
        // Exactly two callbacks per failure: the error and the empty metadata.
        assertEquals(2, heard.size());
    }

    @Test
    public void anAssetsAndARemoteFilesTagsBecomeTrackInfo() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio218401/bell.wav");
        // The key must match the descriptor, offset and length that AssetMetadataTask sets on the
        // retriever, or no tags are found.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Nothing is served on this port; the shadow retriever answers from the metadata
        // registered for the URL.
        String remote = "http://127.0.0.1:8000/song.mp3";
        // Registered with empty headers, matching how the task sets its source.
        DataSource remoteSource = DataSource.toDataSource(remote, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");

        // Each task finishes before the next one starts, so heard.get(0) belongs to the asset and
        // heard.get(1) to the remote file.
        finish(new AssetMetadataTask(infoListener).execute(asset));
        finish(new StreamMetadataTask(infoListener).execute(remote));

        TrackInfo fromAsset = (TrackInfo) heard.get(0);
        assertEquals("Bells Tones 2020", fromAsset.artist + " " + fromAsset.album + " " + fromAsset.year);
        TrackInfo fromRemote = (TrackInfo) heard.get(1);
        // Tags the file lacks are empty, not null.
        assertEquals("Singer||", fromRemote.artist + "|" + fromRemote.album + "|" + fromRemote.year);
    }

    @Test
    public void aMissingFileEndsWithNoTrackInfo() throws Exception {
        String missing = "http://127.0.0.1:8000/gone.mp3";
        // What the platform's retriever does when it finds no file there.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<>()),
                new IllegalArgumentException("setDataSource failed"));
        // The exception becomes a single listener call with null instead of an error callback.
        finish(new StreamMetadataTask(infoListener).execute(missing));
        assertEquals(1, heard.size());
        assertNull(heard.get(0));
    }
}
