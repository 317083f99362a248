/*
 * Reads a remote file's tags off the main thread. doInBackground hands the first URL, with an
 * empty header map, to TrackInfo.read, which points a fresh retriever at it. onPostExecute then
 * passes the result, which may be null, to the listener on the main thread.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file; execute it with the file's URL. It ends with
 * {@link TrackInfoListener#onTrackInfo}, given null when the file can't be read.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
