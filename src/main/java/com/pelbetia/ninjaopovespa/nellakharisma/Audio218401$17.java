package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Receives the track info for an audio item.
 *
 */
final class Audio218401$17 implements
        TrackInfoCallback {

    final Audio218401 audio;
    final AudioItem item;

    Audio218401$17(
            Audio218401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            TrackInfo trackInfo) {

        // Dialog 3 is dismissed before the track fields change, and dialog 2 is shown last.
        audio.removeDialog(3);

        Audio218401.access$5100(audio);

        // Set track info
        audio.trackTitle = item.title;

        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackDetails = trackInfo.details;
        } else {
            // A null trackInfo leaves blank strings rather than nulls. The image URL is always
            // cleared.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackDetails = "";
        }

        audio.trackImageUrl = "";
        audio.trackDescription = item.description;

        Audio218401.access$4900(audio);

        // We now have to finish preparing the audio for playback
        audio.preparePending = true;

        // preparePending is already true when access$5300 runs.
        Audio218401.access$5300(audio);
        audio.showDialog(2);

    }

}
