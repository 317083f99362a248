/*
 * Holds an audio file's artist, album and year tags. read lets the caller point a fresh
 * MediaMetadataRetriever at a source, builds a TrackInfo from it, and releases the retriever on
 * every path.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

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

    /**
     * Reads the tags of the file that source sets on a retriever; null when it can't be read.
     */
    static TrackInfo read(Consumer<MediaMetadataRetriever> source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.accept(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setting the source or reading a tag becomes null, which
            // listeners take to mean the file could not be read.
            return null;
        } finally {
            try {
                // release runs in finally on both paths, after the constructor has read all three
                // tags, so the retriever is never freed mid-read or left open.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
