package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Sets the track info of an audio item without extra metadata.
 *
 */
final class Audio218401$18 implements
        Runnable {

    final Audio218401 audio;
    final AudioItem item;

    Audio218401$18(
            Audio218401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        Audio218401.access$5100(audio);

        // On this path, access$5300 runs before the track fields and preparePending are set.
        Audio218401.access$5300(audio);

        // Set track info. At this point, we can only assume
        // the item title is the track
        audio.trackTitle = item.title;
        // Without metadata, artist, album, details and image URL are blank strings, never null.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackDetails = "";
        audio.trackImageUrl = "";
        audio.trackDescription = item.description;

        Audio218401.access$4900(audio);

        // We now have to finish preparing the audio for playback
        audio.preparePending = true;

        audio.showDialog(2);

    }

}
