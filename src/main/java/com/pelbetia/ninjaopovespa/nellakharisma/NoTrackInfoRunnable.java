/*
 * Ends a failed track info lookup on the Audio218401 screen by dismissing dialog 3 and showing a
 * long toast with unable_to_get_track_info.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.widget.Toast;

/**
 * Shows that the track info could not be retrieved.
 *
 */
final class NoTrackInfoRunnable implements
        Runnable {

    final Audio218401 audio;

    NoTrackInfoRunnable(Audio218401 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed even on failure. The toast uses the activity as its context.
        audio.removeDialog(3);

        // Show toast
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }

}
