/*
 * An immutable value: every field is final and set once by the package-private constructor, so
 * only this package creates instances. empty() hands out one shared instance with all counts 0 and
 * an empty title.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * What a live stream's status page tells: whether the stream is online, its listeners, its bitrate
 * and the title now playing. {@link #empty()} stands for "nothing known" and is compared by
 * identity.
 */
public class TrackMetadata {

    /**
     * With all counts 0 the shared instance also reads as offline. Callers must tell it apart with
     * ==, since a real offline page with no listeners carries the same values.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is offline, else online. */
    public final int onlineStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String title;

    TrackMetadata(int onlineStatus, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String title) {
        this.onlineStatus = onlineStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The one instance meaning "no metadata".
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title now playing on the stream; "" when the page names none.
     */
    public String getTitle() {
        return title;
    }
}
