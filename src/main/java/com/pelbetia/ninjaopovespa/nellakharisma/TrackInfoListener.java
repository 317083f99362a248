package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Receives the result of an {@link AssetMetadataTask} or a {@link StreamMetadataTask} on the main
 * thread.
 */
public interface TrackInfoListener {

    /**
     * @param trackInfo the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
