/*
 * Fills the Audio218401 screen's track-info fields for an item whose metadata could not be
 * fetched, using only the item's own title and description. It removes dialog 3, clears the
 * pending fetch, updates the controls, sets the fields, refreshes the views, then marks
 * showingTrackInfo and shows dialog 2.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Sets the track info of an audio item without extra metadata.
 *
 */
final class TrackInfoErrorRunnable implements
        Runnable {

    final Audio218401 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(
            Audio218401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.clearPendingTrackInfo();

        // On this path, updatePlaybackControls runs before the track fields and showingTrackInfo are set.
        audio.updatePlaybackControls();

        // Set track info. At this point, we can only assume
        // the item title is the track
        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album, year and stream info are blank strings, never null.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Runs only after every field is assigned, so the refresh reads the new values.
        audio.refreshTrackInfoViews();

        // We now have to finish preparing the audio for playback
        audio.showingTrackInfo = true;

        audio.showDialog(2);

    }

}
