/*
 * Keeps an ordered list of tracks and a cursor, currentIndex, that next and previous move through
 * a play order. In SEQUENTIAL mode the play order is the index order. In SHUFFLE mode it is
 * shuffleOrder, a permutation built on first need. indexAt and positionOf convert between track
 * indexes and positions in that order, so the stepping code is the same for both modes. Three
 * nested helpers make lists: PlaylistBuilder copies resource entries without network,
 * PlaylistExpander replaces feed entries with episodes fetched over HTTP, and PlaylistLoader
 * writes and reads a list with its cursor and modes as JSON. The expander and the loader each keep
 * a volatile state that another thread may set to cancelled, and their loops check it between
 * steps.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a playlist screen, with the current track and the shuffle and repeat modes that
 * decide which track comes next.
 *
 * A screen builds its list from its four resource arrays (files, titles, descriptions, types) with
 * a {@link PlaylistBuilder}. When the types name a podcast feed the list is expandable: a playlist
 * manager then turns the entries into tracks with a {@link PlaylistExpander}, fetching each feed's
 * episodes, and keeps the result in a JSON file through a {@link PlaylistLoader}. The type tokens
 * are described at {@link AudioItem.TrackType}.
 */
public class Playlist {

    /**
     * Tag checked by isLoggingEnabled; Log.isLoggable reports DEBUG only when the tag's log level
     * has been lowered to DEBUG or VERBOSE.
     */
    private static final String TAG = "Playlist";

    /**
     * SEQUENTIAL steps in index order. SHUFFLE follows shuffleOrder, which shuffleOrder() builds
     * when it is first needed.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Decides what next and previous do at either end of the play order. OFF stops there and
     * ALL_TRACKS wraps round. ONE_TRACK wraps on moves, and at END_OF_TRACK it replays the current
     * track.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandPolicy {
        AUTOMATIC
    }

    /**
     * Only END_OF_TRACK makes ONE_TRACK hold the current track; a MANUAL next still moves on, and
     * wraps at the end.
     */
    public enum AdvanceReason {
        /** The listener asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        END_OF_TRACK
    }

    /**
     * Names the list, for example "Audio218401/playlist_695801_495624_218401". Copies built from
     * resources, loaded from a file or expanded share it.
     */
    public String id;
    /**
     * Null for lists from PlaylistBuilder, whose build passes no title; the expander and the
     * loader fill it.
     */
    public String title;
    /**
     * The folder in assets/ holding the list's asset tracks: the part of the id before its last
     * '/', or "" when the id has none.
     */
    public String folder;
    /**
     * These descriptive fields are copied by PlaylistExpander.build and written and read back by
     * PlaylistLoader; the play logic here never reads them.
     */
    public String creator;
    public String location;
    public String description;
    public String info;
    public String image;
    public String fileName;
    public String version;
    public long createdAt;
    public long updatedAt;
    /**
     * Can be switched at any time. The shuffle order is kept while SEQUENTIAL, so switching back
     * to SHUFFLE reuses the same order while the list length is unchanged.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * What the audio service does with the list, for the rows to show.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Held as given, not copied: the builder's and the expander's build hand over their own lists,
     * and Playlist never adds or removes tracks itself.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, so every reader goes
     * through isValidIndex first.
     */
    private int currentIndex = -1;
    /**
     * Track indexes in shuffled play order; made by shuffle() and followed while the mode is
     * SHUFFLE.
     */
    private int[] shuffleOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // lastIndexOf gives -1 for a null id or an id with no '/'. Because the test is slash > 0,
        // an id whose only '/' is its first character also gets "". For example, "a/b/c" gives the
        // folder "a/b".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        this.folder = slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * Whether debug logging of playlist work is on (tag "Playlist").
     */
    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Whether the arrays hold an entry that needs expanding: a podcast feed with its URL.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter of the two arrays, so an entry past the end of either array is
        // never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A feed entry with an empty file string does not count; a list whose only feed has no
            // URL is not expandable.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST_FEED
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the track at the index, or null for an index out of range
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the current track's index, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is made here. An out-of-range value acts as "no current track" for the
        // getters, and next and previous then start from position 0.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Checking validity first means an out-of-range value never counts as current, even when
        // currentIndex holds that same value.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the index of this very item object, or -1
     */
    public int indexOf(AudioItem item) {
        // Compares references, not equals, so an equal AudioItem that is another object gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first track with this uri, or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so when two tracks share a uri the later one is never found
            // by uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the other is the same list (the same id), though its tracks may differ.
     */
    public boolean isSame(Playlist other) {
        // Lists without an id are never the same, not even as the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the other is this very object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Whether the other plays the same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares in play order: the same tracks in two different shuffle orders do not match.
        // Calling indexAt may build a shuffle order for either list as a side effect.
        for (int pos = 0; pos < size(); pos++) {
            if (!getItem(indexAt(pos)).uri.equals(other.getItem(other.indexAt(pos)).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, which starts at the current track.
     */
    public void shuffle() {
        // For example, with 4 tracks and current 2, the loop collects [0,1,3], shuffles it to,
        // say, [3,0,1], and then puts 2 in front to give [2,3,0,1]. positionOf(current) is then 0,
        // so next plays all the other tracks before the order comes round again.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no valid current track nothing is put first: the loop kept every index, and all of
        // them are shuffled.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int pos = 0; pos < shuffleOrder.length; pos++) {
            shuffleOrder[pos] = order.get(pos);
        }
    }

    /**
     * Moves to the track after the current one in play order; with no current track, to the
     * first. Past the last track it starts again at the first, unless repeat is OFF. At the
     * END_OF_TRACK under ONE_TRACK the current track stays, to play again.
     *
     * @return false when there is no track to play next
     */
    public boolean next(AdvanceReason reason) {
        // An empty list has no next track in any mode.
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK at END_OF_TRACK the index stays put and true tells the caller to play
        // that track again. Without a current track, the check falls through and the list starts
        // at the first position.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // For example, SEQUENTIAL with 3 tracks and current 2 gives pos 3. Under OFF it returns
        // false and current stays 2; under ALL_TRACKS or ONE_TRACK pos becomes 0 and current
        // becomes 0. With no current track, pos starts at 0.
        int pos = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (pos >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        // Maps the position back to a track index; in SHUFFLE mode this may build the order first.
        currentIndex = indexAt(pos);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; with no current track, to the
     * first. Before the first track it goes round to the last, unless repeat is OFF.
     *
     * @return false when it did not move
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this goes to position 0, the first in play order, not to the last.
        int pos = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (pos < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // For example, in shuffle order [2,3,0,1] with current 2 at position 0, pos -1 wraps
            // to 3 and current becomes 1.
            pos = items.size() - 1;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    /**
     * The play order while shuffling; a list set to SHUFFLE without an order of its tracks gets
     * one here.
     */
    private int[] shuffleOrder() {
        // A missing order, or one whose length differs from the list, is remade. This happens on
        // first use after build or buildPlaylist set SHUFFLE, and the new order starts at the
        // current track.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * @return the index of the track at this position of the play order
     */
    private int indexAt(int pos) {
        // In SEQUENTIAL mode the position is the index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder()[pos] : pos;
    }

    /**
     * Reverses indexAt by a linear search of the shuffle order. Callers only pass valid indexes,
     * which the order always contains, so the final return is reached only in SEQUENTIAL mode.
     */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = shuffleOrder();
            for (int pos = 0; pos < order.length; pos++) {
                if (order[pos] == index) {
                    return pos;
                }
            }
        }
        return index;
    }

    /**
     * Reads the track entry at index i of the four parallel arrays.
     */
    private static AudioItem entry(String[] files, String[] titles, String[] descriptions,
                                   String[] types, int i) {
        // Each of the four arrays must have an element at i; a shorter titles, descriptions or
        // types array throws ArrayIndexOutOfBoundsException.
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i]));
    }

    /**
     * Builds a screen's list as it stands in its resources, without fetching anything.
     */
    public static class PlaylistBuilder {

        /**
         * Becomes the Playlist's id, from which its folder is derived.
         */
        public String id;
        /**
         * How the list gets its expanded tracks: AUTOMATIC, by its screen's playlist manager.
         */
        public ExpandPolicy expandPolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Class name of the screen that owns the list.
         */
        public String ownerName;

        /**
         * Given to the built Playlist as is, not copied.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Adds a track for each entry of the four parallel arrays.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // Counts over files, so the other three arrays must be at least as long. A second call
            // appends after the first call's tracks.
            for (int i = 0; i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // The title is null; the folder comes from the id in the Playlist constructor.
            Playlist playlist = new Playlist(id, null, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Turns track entries into the tracks of an expanded list, reading each podcast feed's
     * episodes (its RSS items with an enclosure) over HTTP. It runs on the caller's thread; cancel
     * may come from another.
     */
    public static class PlaylistExpander {

        /**
         * addItems moves PENDING to RUNNING, then to FINISHED or FAILED. cancel sets CANCELLED
         * from any state, and moveOn only moves from an expected state, so a cancel is never
         * overwritten by a later step.
         */
        private enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public String title;
        public String creator;
        public String location;
        public String description;
        public String info;
        public String image;
        public String fileName;
        public String version;
        public long createdAt;
        public long updatedAt;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that the loops in addItems and readFeed see a cancel made on another thread
         * without taking the lock.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Synchronized with moveOn, so a cancel cannot slip between moveOn's check and its write
         * and then be lost.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        /**
         * A compare-and-set: it does nothing when the state has already moved elsewhere, for
         * example to CANCELLED.
         */
        private synchronized void moveOn(State from, State to) {
            if (state == from) {
                state = to;
            }
        }

        /**
         * Adds the tracks of the four parallel arrays, a feed entry giving its episodes. A feed
         * that cannot be read fails the expansion.
         */
        public PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Only a PENDING expander starts, so tracks are added on the first call alone. Traced
            // for a second call: the state is FINISHED, this move does nothing, the loop condition
            // is false at once, and nothing is added.
            moveOn(State.PENDING, State.RUNNING);
            try {
                // The state is checked before each entry, so a cancel stops the work at the next
                // entry.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem entry = entry(files, titles, descriptions, types, i);
                    if (entry.type == AudioItem.TrackType.PODCAST_FEED) {
                        // A feed with no usable episodes adds nothing, and the entry itself is not
                        // kept.
                        items.addAll(readFeed(entry.uri));
                    } else {
                        items.add(entry);
                    }
                }
                // After a cancel the state stays CANCELLED, so build returns null even though some
                // tracks were gathered.
                moveOn(State.RUNNING, State.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                moveOn(State.RUNNING, State.FAILED);
            }
            return this;
        }

        /**
         * @return the expanded list, or null when the expansion did not finish
         */
        public Playlist build() {
            // Null for PENDING, RUNNING, FAILED and CANCELLED alike, so callers cannot tell these
            // apart from the result.
            if (state != State.FINISHED) {
                return null;
            }
            // The descriptive fields must be set on the expander before build to reach the list;
            // they are copied once here.
            Playlist playlist = new Playlist(id, title, items);
            playlist.creator = creator;
            playlist.location = location;
            playlist.description = description;
            playlist.info = info;
            playlist.image = image;
            playlist.fileName = fileName;
            playlist.version = version;
            playlist.createdAt = createdAt;
            playlist.updatedAt = updatedAt;
            return playlist;
        }

        private List<AudioItem> readFeed(String url) throws IOException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and each read may take 15 seconds at most. A timeout throws an IOException
            // subclass and fails the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration, or else use
                // its default.
                parser.setInput(in, null);
                String episodeUri = null;
                String episodeTitle = "";
                String episodeDescription = "";
                boolean inItem = false;
                // The state is tested on every parse event, so a cancel stops the download midway.
                // The episodes read so far are returned, but addItems then does not finish.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && state == State.RUNNING; event = parser.next()) {
                    // getName is null for text events, and each test calls equals on the constant,
                    // so such events match nothing.
                    String tag = parser.getName();
                    // Each item starts with cleared values, so one episode's title, description or
                    // URL never carries into the next.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        episodeUri = null;
                        episodeTitle = "";
                        episodeDescription = "";
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        episodeTitle = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        episodeDescription = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        // If an item has several enclosures, the last one's url wins.
                        episodeUri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Only an item with a non-empty enclosure url becomes a REMOTE track; for
                        // example, an item with a title but no enclosure is dropped.
                        if (episodeUri != null && episodeUri.length() > 0) {
                            episodes.add(new AudioItem(episodeUri, episodeTitle, episodeDescription,
                                    AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Parse errors become IOException, so addItems handles one kind of failure.
                throw new IOException("Unreadable feed " + url, e);
            } finally {
                // Runs on success, failure and cancel alike, closing the connection after the
                // stream.
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Reads and writes a list as a JSON file in the app's private files, with the time it was
     * saved and its state (current track, modes). Cancelling sets {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {

        /**
         * load goes LOADING to FINISHED or FAILED, and save goes SAVING to FINISHED or FAILED.
         * CANCELLED is only ever set from outside, through the public state field.
         */
        public enum LoaderState {
            PENDING,
            LOADING,
            SAVING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded or saved file was written, in milliseconds since the epoch.
         */
        public long lastModified;

        /**
         * Null for a loader made to read; save needs it to be non-null.
         */
        private final Playlist playlist;
        /**
         * Set by a finished load, and read by buildPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * @param playlist the list to save
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its time stamp; {@link #buildPlaylist} then makes the list.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read as a saved list
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8 KiB chunks before parsing.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // If the state was changed during the read, for example to CANCELLED, nothing is
                // parsed. json and lastModified keep their old values and no exception is thrown.
                if (state == LoaderState.LOADING) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // The saved "timestamp", not the file's own time, becomes lastModified. A file
                    // without it fails as unreadable.
                    lastModified = json.getLong("timestamp");
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Needs a load that reached FINISHED. Only "tracks", each track's "uri" and "type",
         * "shuffleMode" and "repeatMode" are required; any other key may be missing.
         */
        public Playlist buildPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString without a fallback gives "" for a missing key. save leaves out
                    // null values, so a track saved with a null title comes back with "".
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"),
                            AudioItem.TrackType.parse(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // These use a null fallback, so a list field saved as null, and therefore left
                // out, comes back as null rather than "".
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                loaded.creator = json.optString("creator", null);
                loaded.location = json.optString("location", null);
                loaded.description = json.optString("description", null);
                loaded.info = json.optString("info", null);
                loaded.image = json.optString("image", null);
                loaded.fileName = json.optString("fileName", null);
                loaded.version = json.optString("version", null);
                loaded.createdAt = json.optLong("createdAt");
                loaded.updatedAt = json.optLong("updatedAt");
                // Restored without a range check; -1 when the key is absent.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                // Expects the enum names written by save. An unknown name makes valueOf throw
                // IllegalArgumentException, which is reported as an unreadable playlist.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // The save is made whatever the current state, and there is no check for cancel during
            // it.
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // On Android, putting a null value removes the key, so null track fields are
                    // left out of the file.
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.token));
                }
                // The same instant goes into the file and into lastModified, so a later load of
                // this file reports the same time.
                long now = System.currentTimeMillis();
                JSONObject saved = new JSONObject()
                        .put("timestamp", now)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("creator", playlist.creator)
                        .put("location", playlist.location)
                        .put("description", playlist.description)
                        .put("info", playlist.info)
                        .put("image", playlist.image)
                        .put("fileName", playlist.fileName)
                        .put("version", playlist.version)
                        .put("createdAt", playlist.createdAt)
                        .put("updatedAt", playlist.updatedAt)
                        .put("currentIndex", playlist.currentIndex)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name, and the whole JSON text is
                // written at once as UTF-8.
                out.write(saved.toString().getBytes("UTF-8"));
                lastModified = now;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unwritable playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
