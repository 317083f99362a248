/*
 * Runs TrackInfo.read on the first descriptor passed to execute and hands the result, which may be
 * null, to the listener given at construction.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file; execute it with the file's descriptor, which it closes.
 * It ends with {@link TrackInfoListener#onTrackInfo}, given null when the file can't be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are neither read nor closed here.
        AssetFileDescriptor file = files[0];
        try {
            // The offset and length limit the read to the asset's own bytes within the larger file
            // the descriptor points into.
            return TrackInfo.read(retriever -> retriever.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()));
        } finally {
            try {
                // Closing in finally releases the descriptor whether the read returns or throws.
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
