/*
 * Runs SetRingtoneService's onHandleIntent directly against a local HTTP server and a fake audio
 * store registered under MediaStore's authority. set builds the intent the screens send, runs it
 * synchronously and returns the single broadcast it produced. assertSetTo then follows the system
 * default URI for a sound type back to the store row and file that the service wrote. The failure
 * cases check both the error broadcast and that the store and the settings are left as they were.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone service as a screen starts it: the track is copied into the shared audio store and
 * made the default sound of the asked type.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The shared prefix of the service's action names and extra keys, for example S +
     * "RINGTONE_SET".
     */
    static final String S = "com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.";

    /** The host's part: the system's audio store, keeping rows and the files written to them. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Index i holds the row with id i+1. delete sets a slot to null instead of removing it, so
         * the ids of later rows keep matching their indexes.
         */
        final List<ContentValues> rows = new ArrayList<>();

        File file(Uri uri) {
            // Each id's content lives in the cache directory as "media" plus the id, for example
            // media2 for id 2. The service writes the file through openFile and the test reads it
            // back.
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1: the first insert gives id 1 and is stored at index 0; the second
            // gives id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the resolver's mode string into flags; "w", for example, creates and
            // truncates the file for writing.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // A non-numeric or out-of-range id throws here; every call reports one row deleted.
            rows.set((int) ContentUris.parseId(uri) - 1, null);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] song = "ID3 a short song".getBytes();
    private HttpServer server;
    private MediaFiles media;
    private SetRingtoneService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and url() reads back the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        // Registers the fake under MediaStore's authority, so the service's resolver calls for
        // audio content reach media.
        media = Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        // Made with create() only; each set call then invokes onHandleIntent on this same
        // instance.
        service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the service as the screens do, and returns the broadcast it answers with. */
    private Intent set(AudioItem item, String folder, int type) {
        // Runs synchronously on the test thread, so the broadcast is already recorded when the
        // next line reads it.
        service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", folder)
                .putExtra(S + "RINGTONE_TYPE", type));
        // remove(0) empties the list that the next call counts, so each call sees only its own
        // broadcast.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        return sent.remove(0);
    }

    private void assertSetTo(int type, String flag, String directory, byte[] content) throws Exception {
        Uri entry = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Also checks that the default sound points into the shared external audio store rather
        // than at the track's own location.
        assertTrue(entry.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // Entry id n is stored at index n-1, as insert numbers them.
        ContentValues row = media.rows.get((int) ContentUris.parseId(entry) - 1);
        assertTrue(row.getAsBoolean(flag));
        assertEquals(directory, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(content, Files.readAllBytes(media.file(entry).toPath()));
    }

    @Test
    public void eachSoundTypeIsSetToTheCopiedTrack() throws Exception {
        byte[] bell;
        try (InputStream in = app.getAssets().open("Audio218401/bell.wav")) {
            bell = in.readAllBytes();
        }
        AudioItem asset = new AudioItem("bell.wav", "Bell", "", AudioItem.TrackType.ASSET);
        AudioItem remote = new AudioItem(url("/song.mp3"), "Song", "", AudioItem.TrackType.REMOTE);

        // The ringtone call inserts row id 1.
        assertEquals(S + "RINGTONE_SET", set(asset, "Audio218401", RingtoneManager.TYPE_RINGTONE).getAction());
        // Each type has its own flag column and directory: ringtone uses IS_RINGTONE and
        // Ringtones, notification uses IS_NOTIFICATION and Notifications, alarm uses IS_ALARM and
        // Alarms.
        assertSetTo(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones", bell);
        assertEquals("bell.wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // The notification call inserts row id 2, and its file holds the bytes downloaded from the
        // local server.
        assertEquals(S + "RINGTONE_SET", set(remote, "Audio218401", RingtoneManager.TYPE_NOTIFICATION).getAction());
        assertSetTo(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications", song);

        assertEquals(S + "RINGTONE_SET", set(asset, "Audio218401", RingtoneManager.TYPE_ALARM).getAction());
        assertSetTo(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms", bell);
    }

    @Test
    public void aLiveStreamOrAMissingFileIsRefusedWithError() {
        // A live stream is refused before anything is inserted, so the store stays empty.
        Intent refused = set(new AudioItem(url("/live"), "Radio", "", AudioItem.TrackType.LIVE_STREAM),
                "Audio218401", RingtoneManager.TYPE_RINGTONE);
        assertEquals(S + "ERROR", refused.getAction());
        assertEquals("A live stream can't be set as the ringtone",
                refused.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE"));
        assertTrue(media.rows.isEmpty());

        // The server has no context for /gone.mp3, so the download gets a 404 response after the
        // store row was inserted.
        Intent failed = set(new AudioItem(url("/gone.mp3"), "Gone", "", AudioItem.TrackType.REMOTE),
                "Audio218401", RingtoneManager.TYPE_ALARM);
        assertEquals(S + "ERROR", failed.getAction());
        assertTrue(failed.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE")
                .startsWith("Unable to set the alarm sound: "));
        // The half-made entry is taken out of the store again, and no sound changed.
        assertNull(media.rows.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
