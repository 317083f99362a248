/*
 * Checks the Playlist and AudioItem rules: building from resource arrays and type tokens,
 * parceling, lookups, identity, stepping with repeat, and shuffle order. Resource arrays come from
 * PlaylistManagerTest's ARRAYS through a context whose resources consult that map first. The map
 * is cleared before each test so ids start again from its base.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManagerTest.array;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public Resources getResources() {
            return PlaylistManagerTest.withArrays(super.getResources());
        }
    };

    @Before
    public void setUp() {
        PlaylistManagerTest.ARRAYS.clear();
    }

    /**
     * Builds size remote tracks whose uri, title and description are all the same address: size 3
     * gives .../0.mp3, .../1.mp3 and .../2.mp3. Two lists of equal size therefore hold equal
     * tracks under any ids.
     */
    static Playlist list(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8000/" + i + ".mp3";
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander(id, null).addItems(files, files, files, types).build();
    }

    @Test
    public void theBuilderParsesTheTypeTokensOfTheResourceArrays() {
        int types = array("asset", "remote", "live");
        int files = array("a.mp3", "http://localhost:8000/b.mp3", "http://localhost:8000/live");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio218936/playlist_2";
        // The resource builder keeps the builder's id, so the folder is taken from the part before
        // the slash.
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(context, files,
                array("A", "B", "C"), array("a", "b", "c"), types);
        resourceBuilder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist p = resourceBuilder.build();

        assertEquals("Audio218936", p.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        AudioItem asset = p.getItem(0), remote = p.getItem(1), live = p.getItem(2);
        // The three types differ: an asset is neither cacheable nor shareable, a remote file is
        // both, and a live stream is shareable but not cacheable.
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasShareableUri());
        assertTrue(remote.isCacheable() && remote.hasShareableUri() && !remote.type.isLiveStream());
        assertTrue(live.type.isLiveStream() && !live.isCacheable() && live.hasShareableUri());
        assertEquals("B", remote.title);

        // Only a podcast entry makes the arrays expandable. An unknown token such as "mp3" is
        // rejected with IllegalArgumentException rather than ignored.
        assertFalse(Playlist.isExpandable(context, types, files));
        assertTrue(Playlist.isExpandable(context, array("asset", "podcast"), array("a.mp3", "http://localhost:8000/f")));
        assertThrows(IllegalArgumentException.class,
                () -> Playlist.isExpandable(context, array("mp3"), array("a.mp3")));
    }

    @Test
    public void anItemComesBackWholeFromAParcel() {
        AudioItem item = list("x", 1).getItem(0);
        item.artist = "Artist";
        item.year = "1999";
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        // The item is written and read through a real Bundle and Parcel, so every field, including
        // artist and year, must survive. The type must come back as the same enum constant.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem copy = read.getParcelable("GettingTrackInfo");
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Artist", copy.artist);
        assertEquals("1999", copy.year);
        assertSame(AudioItem.TrackType.REMOTE, copy.type);
    }

    @Test
    public void lookupsFindTracksByIndexObjectAndUri() {
        Playlist p = list("x", 3);
        // A new list starts before its first track, at index -1, and out-of-range lookups give
        // null rather than throwing.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(3));
        assertNull(p.getUri(-1));
        assertFalse(p.isValidIndex(3));
        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2));
        assertFalse(p.isCurrentIndex(1));
        assertSame(p.getItem(2), p.getCurrentItem());

        AudioItem sameTrack = list("y", 3).getItem(1);
        // indexOf matches the object itself, so an equal track from another list is not found.
        // indexOfUri finds the same track by address at index 1.
        assertEquals(-1, p.indexOf(sameTrack));
        assertEquals(1, p.indexOf(p.getItem(1)));
        assertEquals(1, p.indexOfUri(sameTrack.uri));
        assertEquals(-1, p.indexOfUri("http://localhost:8000/9.mp3"));
        assertTrue(AudioItem.areSame(sameTrack, p.getItem(1)));
        assertFalse(AudioItem.areSame(sameTrack, null));
        // Two empty items never count as the same.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void listsAreTheSameByIdAndMatchOnlyThemselves() {
        Playlist p = list("Audio218401/playlist_1", 3);
        Playlist copy = list("Audio218401/playlist_1", 2);
        // isSame compares ids only, so lists of 3 and 2 tracks under one id are the same. matches
        // holds only for the very same object, and hasSameTracks compares tracks whatever the ids.
        assertTrue(p.isSame(copy));
        assertFalse(p.isSame(list("Audio218936/playlist_2", 3)));
        assertFalse(p.isSame(null));
        assertTrue(p.matches(p));
        assertFalse(p.matches(copy));
        assertFalse(p.hasSameTracks(copy));
        assertTrue(p.hasSameTracks(list("other", 3)));
        assertFalse(p.hasSameTracks(null));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOnlyWhenRepeatIsOff() {
        Playlist p = list("x", 3);
        // From index -1, the first next lands on 0. Previous at 0 and next at the last index fail
        // and leave the index unchanged.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // Both repeat modes wrap a manual step: next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
            p.repeatMode = mode;
            p.setCurrentIndex(2);
            assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(0, p.getCurrentIndex());
            assertTrue(p.previous());
            assertEquals(2, p.getCurrentIndex());
        }
        assertFalse(list("x", 0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingAtTheCurrentOne() {
        Playlist p = list("x", 10);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling changes the track order that hasSameTracks compares, while the current index 3
        // becomes the first track played.
        p.shuffle();
        assertFalse(p.hasSameTracks(list("x", 10)));

        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        // Each next must reach an index not yet visited, so the loop ends once all 10 tracks have
        // played once. Nine steps back then return to index 3.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(10, played.size());
        for (int i = 0; i < 9; i++) {
            assertTrue(p.previous());
        }
        assertEquals(3, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // In sequential mode, next follows list order again, from 3 to 4.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, p.getCurrentIndex());
    }
}
