/*
 * Deletes one file off the main thread and passes File.delete's result to the listener from
 * onPostExecute.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.os.AsyncTask;

import java.io.File;

/**
 * <p>Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteListener {
		void onDeleteFinished(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(final FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used. delete returns false when the file is missing or can't be
		// removed, and that false reaches the listener.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		this.listener.onDeleteFinished(success);
	}
}
