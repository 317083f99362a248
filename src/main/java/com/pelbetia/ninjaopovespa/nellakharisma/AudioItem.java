/*
 * Describes one track as a uri, display text and a TrackType, and the type decides how it is
 * treated: whether it is opened from assets, may be cached or may be shared. areSame compares
 * tracks by uri only. Artist, album and year start empty and are set after construction.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. It travels in intents and bundles as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed once from its token in a screen's {@code _types} array:
     * <ul>
     * <li>{@code asset}: a file under the playlist's folder in assets/ (the uri is the file name)</li>
     * <li>{@code remote}: an audio file at a URL</li>
     * <li>{@code live}: a live stream at a URL</li>
     * <li>{@code podcast}: a podcast feed at a URL; expanding the playlist turns it into its
     * episodes, which are remote files</li>
     * </ul>
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("live"),
        PODCAST_FEED("podcast");

        /**
         * The exact, case-sensitive text that parse matches.
         */
        final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * @throws IllegalArgumentException for a token that names no type
         */
        static TrackType parse(String token) {
            // A linear search over the four types: for example "live" gives LIVE_STREAM, while
            // "Live" throws.
            for (TrackType type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    /**
     * Its empty uri makes areSame false against any item, including itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * These start as empty strings rather than null and are not constructor parameters.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item standing for "no track"; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether both are the same track (the same non-empty uri). Either may be null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: two items with uri "a.mp3" are the same whatever their titles or types, while
        // two items with uri "" are not.
        return a != null && b != null && a.uri != null && a.uri.length() > 0 && a.uri.equals(b.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which the cache can download.
     */
    public boolean isCacheable() {
        // Only REMOTE counts: live streams and podcast feeds are not cacheable.
        return type == TrackType.REMOTE;
    }

    /**
     * Whether the uri is a URL worth sharing; an asset's uri is only a file name in the app.
     */
    public boolean hasShareableUri() {
        // True for remote, live and podcast items.
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel, field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes as its constant name, which TrackType.valueOf turns back, so renaming a
        // constant stops older written names from reading.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null here and set from the seventh string below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
