/*
 * Fills Audio218401's track info fields when a metadata lookup ends. The title and description
 * come from the item, and the artist, album and year come from the result. It then refreshes the
 * views and playback controls and opens the info dialog.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Receives the track info for an audio item.
 *
 */
final class MetadataTrackInfoCallback implements
        TrackInfoListener {

    final Audio218401 audio;
    final AudioItem item;

    MetadataTrackInfoCallback(
            Audio218401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            TrackInfo trackInfo) {

        // Dialog 3 is dismissed before the track fields change, and dialog 2 is shown last.
        audio.removeDialog(3);

        audio.clearPendingTrackInfo();

        // Set track info
        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo leaves blank strings rather than nulls. The stream status is always
            // cleared.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Runs only after every field above is assigned, so the views never show a mix of old and
        // new values.
        audio.refreshTrackInfoViews();

        // We now have to finish preparing the audio for playback
        audio.showingTrackInfo = true;

        // showingTrackInfo is already true when updatePlaybackControls runs.
        audio.updatePlaybackControls();
        audio.showDialog(2);

    }

}
