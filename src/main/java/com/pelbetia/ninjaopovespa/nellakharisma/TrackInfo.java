package com.pelbetia.ninjaopovespa.nellakharisma;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as the track-info dialog shows them; a missing tag is "".
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags of the retriever's data source.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
