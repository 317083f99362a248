/*
 * Decides where cached audio goes and whether downloads may start. The folder is audio_cache under
 * the app's files directory, isCacheAvailable creates it when needed, and isAutoDownloadEnabled
 * adds a check that the network is unmetered.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

/**
 * <p>Where the downloaded media files are kept: a folder in the app's own files directory.
 */
public final class CachePolicy {

	/**
	 * @return The cache folder, or "" before the application has started.
	 */
	static String getCacheDirectory() {
		final Context context = AndromoApplication.appContext;
		return context != null ? new File(context.getFilesDir(), "audio_cache").getPath() : "";
	}

	/**
	 * @return True if the cache folder exists or can be made.
	 */
	static boolean isCacheAvailable() {
		final String directory = getCacheDirectory();
		// An empty path fails the check before the file system is touched; mkdirs also creates any
		// missing parent folders.
		return directory.length() > 0 && (new File(directory).isDirectory() || new File(directory).mkdirs());
	}

	/**
	 * @return True if queued tracks may be downloaded without asking: the cache is usable and the
	 * network is not metered.
	 */
	static boolean isAutoDownloadEnabled() {
		final Context context = AndromoApplication.appContext;
		// isCacheAvailable is false whenever appContext is null, so the short circuit never
		// dereferences a null context here.
		return isCacheAvailable()
				&& !((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
	}

	private CachePolicy() {
	}
}
