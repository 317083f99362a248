/*
 * IntentService runs onHandleIntent on its own worker thread, one intent at a time, so the copy
 * and the network reads never block the main thread. The handler reads the extras and refuses live
 * streams. copyToMediaStore then inserts an empty store entry and fills it through openTrack, and
 * the content uri it returns becomes the default sound. An IOException or SecurityException on the
 * way becomes the ERROR broadcast. A failed copy also removes the entry it made.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>Sets a track as the ringtone, the notification sound or the alarm sound. Started with
 * AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's folder in assets/) and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), each prefixed with this class's
 * name.
 *
 * <p>It copies the track's file, an asset from the folder or the file at the track's URL, into the
 * shared audio store (MediaStore) under Ringtones/, Notifications/ or Alarms/, and makes that
 * entry the default sound of the type. Then it broadcasts RINGTONE_SET, or ERROR with the reason in
 * extra.ERROR_MESSAGE. A live stream has no file and is refused.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Joined to the extra and action names; senders and receivers must use the same full names.
     */
    private static final String PREFIX = "com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given, the track is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than ringtone or notification is named the alarm sound, as
        // copyToMediaStore also files it under Alarms.
        String soundName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);

        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, soundName));
            return;
        }
        try {
            // Writing the default needs permission to change system settings; without it a
            // SecurityException is thrown and handled like a copy failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
        } catch (IOException | SecurityException e) {
            Log.w("SetRingtoneService", e);
            // String.valueOf turns a null exception message into "null" instead of throwing.
            sendError(getString(R.string.unable_to_set_sound, soundName, String.valueOf(e.getMessage())));
            return;
        }
        Intent done = new Intent(PREFIX + "RINGTONE_SET");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    private void sendError(String message) {
        Intent error = new Intent(PREFIX + "ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    /**
     * @return the new MediaStore entry holding a copy of the track's file
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // For example, a uri ending in "music/song.mp3" gives "song.mp3". A uri with no path
        // segment falls back to the title.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null) {
            fileName = item.title;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(flag, true);
        // From Android 10 the store takes a path relative to shared storage; earlier versions need
        // the full file path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the store keeps the path, in the shared folder of the type.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
        }

        ContentResolver resolver = getContentResolver();
        // The entry is created first, still empty, so there is a uri to open for writing.
        Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (entry == null) {
            throw new IOException("The audio store refused " + item.uri);
        }
        try (InputStream in = openTrack(item, folder); OutputStream out = resolver.openOutputStream(entry)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Removes the half-written entry so that no empty sound stays in the store.
            resolver.delete(entry, null, null);
            throw e;
        }
        return entry;
    }

    /**
     * An asset is read from the playlist's folder (the uri alone when there is none); any other
     * track from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "Audio218401" and uri "track.mp3" open the asset
            // "Audio218401/track.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        // Connect and each read may take 15 seconds at most; a timeout ends as an ERROR broadcast.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }
}
