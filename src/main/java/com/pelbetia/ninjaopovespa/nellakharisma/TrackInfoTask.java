package com.pelbetia.ninjaopovespa.nellakharisma;

import android.os.AsyncTask;

/**
 * The running track-info fetch of a playlist screen: {@link HtmlFetchTask} for a live stream,
 * {@link AssetMetadataTask} for an asset and {@link StreamMetadataTask} for a remote file. The
 * screen keeps it only to cancel it when the progress dialog is cancelled; a cancelled task calls
 * no listener. Every other run ends through the task's listener, on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
