/*
 * Persists the cache index in the background: it takes the AudioCacheMap from the intent, writes
 * its HashMap with Java serialization to the named file under getFilesDir(), replacing any earlier
 * contents, and reports back with the file name attached.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * <p>Writes the cache index (extra AUDIO_CACHE) to the file FILENAME in the app's files
 * directory, then broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUDIO_CACHE");
		String result = "com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheSaver.broadcast.SAVED";
		// Writing cache.items rather than the AudioCacheMap keeps the file in the form
		// AudioCacheLoader reads back as a HashMap.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), filename)))) {
			out.writeObject(cache.items);
		} catch (IOException e) {
			result = "com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheSaver.broadcast.ERROR";
		}
		// One broadcast is sent either way; only its action tells success from failure.
		final Intent reply = new Intent(result);
		reply.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
