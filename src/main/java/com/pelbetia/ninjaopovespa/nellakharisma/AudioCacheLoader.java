/*
 * Loads a cache index in the background: the FILENAME extra names a file under getFilesDir(), its
 * serialized HashMap is wrapped in an AudioCacheMap, and the reply broadcast also carries the file
 * name, so a receiver can tell which load finished.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * <p>Reads the cache index from the file FILENAME in the app's files directory and broadcasts it
 * with LOADED. A file that does not exist yet loads as an empty index; one that cannot be read
 * gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
		final File file = new File(getFilesDir(), filename);
		final Intent reply = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheLoader.broadcast.LOADED");
		reply.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME", filename);
		if (!file.exists()) {
			reply.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUDIO_CACHE", new AudioCacheMap());
		} else {
			// try-with-resources closes the stream on success and on failure alike.
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				// The file must hold the HashMap that AudioCacheSaver writes; the cast is
				// unchecked and does not verify its entries' types.
				reply.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUDIO_CACHE", new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
			} catch (IOException | ClassNotFoundException e) {
				// Only the action changes on failure: the reply keeps FILENAME but has no
				// AUDIO_CACHE extra.
				reply.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheLoader.broadcast.ERROR");
			}
		}
		// Exactly one broadcast goes out per request, whichever branch ran.
		sendBroadcast(reply);
	}
}
