/*
 * Runs HTTP downloads as a started service, with one AsyncTask per source URI kept in the
 * downloads map. onStartCommand either cancels the running task for a URI or starts a new one, and
 * it ignores a second request for a URI already in the map. Each task broadcasts DOWNLOADING from
 * onPreExecute and copies the body to the target file in the background. It then reports through
 * finished, which broadcasts the outcome, drops the map entry and stops the service once nothing
 * is left. The map is read and written only from main-thread callbacks.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>Downloads FROM_URI to the file TO_PATH over HTTP. It broadcasts DOWNLOADING when it starts,
 * then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). A response whose type is listed in
 * UNACCEPTABLE_MIME_TYPES, or that is not a success, is an error. The action CANCEL with FROM_URI
 * stops that download.
 */
public class FileDownloader extends Service {

	/** Running downloads by URI; touched on the main thread only. */
	private final Map<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * Latest start id. finished passes it to stopSelf, which stops the service only if no newer
	 * start request has come in since.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		this.lastStartId = startId;
		final String uriString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI");
		final Download running = this.downloads.get(uriString);
		if ("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (running != null) {
				// cancel(false) doesn't interrupt the thread. The copy loop sees isCancelled
				// between chunks, and onCancelled then sends CANCELLED.
				running.cancel(false);
			}
		} else if (running == null && uriString != null) {
			final Download download = new Download(intent);
			this.downloads.put(uriString, download);
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// Covers a cancel for an unknown URI and a request with no URI: nothing is running, so the
		// service stops at once.
		if (this.downloads.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private void finished(final Download download, final Intent broadcast) {
		broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", download.uriString);
		sendBroadcast(broadcast);
		// Removing the entry lets a later request for the same URI start a fresh download.
		this.downloads.remove(download.uriString);
		if (this.downloads.isEmpty()) {
			stopSelf(this.lastStartId);
		}
	}

	/**
	 * <p>One download; doInBackground returns null on success, else the error message.
	 */
	private final class Download extends AsyncTask<Void, Void, String> {

		final String uriString;
		private final String toPath;
		private final String acceptHeader;
		/**
		 * Passed on unchanged in the DOWNLOADED broadcast.
		 */
		private final boolean autoplay;
		private final ArrayList<String> unacceptableTypes;

		Download(final Intent intent) {
			this.uriString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI");
			this.toPath = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH");
			this.acceptHeader = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ACCEPT_HEADER");
			this.autoplay = intent.getBooleanExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", false);
			final ArrayList<String> types = intent.getStringArrayListExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.UNACCEPTABLE_MIME_TYPES");
			this.unacceptableTypes = types != null ? types : new ArrayList<String>();
		}

		@Override
		protected void onPreExecute() {
			final Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.DOWNLOADING");
			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", this.uriString);
			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH", this.toPath);
			sendBroadcast(intent);
		}

		@Override
		protected String doInBackground(final Void... params) {
			final File file = new File(this.toPath);
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(this.uriString).openConnection();
				if (this.acceptHeader != null) {
					connection.setRequestProperty("Accept", this.acceptHeader);
				}
				final int code = connection.getResponseCode();
				// Any status outside 200–299 ends the task here before the file is opened; for
				// example, a 404 gives "HTTP 404 " followed by the URI.
				if (code < 200 || code >= 300) {
					return "HTTP " + code + " " + this.uriString;
				}
				final String type = connection.getContentType();
				// Only the media type before any parameters is compared, in lower case, so
				// "Audio/MPEG; charset=x" is checked as "audio/mpeg"; list entries must therefore
				// be lower case to match.
				if (type != null && this.unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
					return "Unacceptable type " + type + " " + this.uriString;
				}
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					final byte[] buffer = new byte[8192];
					int n;
					// On cancel, the chunk just read is not written and the loop ends.
					while ((n = in.read(buffer)) != -1 && !isCancelled()) {
						out.write(buffer, 0, n);
					}
				}
				if (isCancelled()) {
					// A cancelled copy leaves a partial file, so it is deleted. The null returned
					// here then goes to onCancelled, not onPostExecute.
					file.delete();
				}
				return null;
			} catch (IOException e) {
				// Also reached for a malformed URI, because MalformedURLException is an
				// IOException; any empty or partial file is removed.
				file.delete();
				return e.toString();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(final String errorMessage) {
			final Intent intent;
			if (errorMessage == null) {
				intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.DOWNLOADED");
				intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH", this.toPath);
				intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", this.autoplay);
			} else {
				intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.ERROR");
				intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE", errorMessage);
			}
			finished(this, intent);
		}

		@Override
		protected void onCancelled(final String errorMessage) {
			finished(this, new Intent("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.CANCELLED"));
		}
	}
}
