/*
 * Checks two parts of the interstitial helper base: when a pending action runs relative to
 * showing, failing and dismissing an ad, and how its static audio receiver records the track a
 * service was playing. The first uses a subclass with a fixed show outcome that logs into a shared
 * list, interleaved with markers for each callback. The second drives a real AudioService with the
 * same intents its screens send and reads the static currentItem afterward.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    private final List<String> log = new ArrayList<>();

    /** A helper whose ad shows, or not; the ad's callbacks are the test's. */
    private class Helper extends InterstitialHelperBase {
        /**
         * One of the InterstitialState constants; it picks the point at which the pending action
         * runs.
         */
        final int state;
        final boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean canShow() {
            return shows;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            // Logging each attempt lets the log show whether the action ran before or after the
            // show was tried.
            log.add("show");
            return canShow() && isReady(activity);
        }

        @Override
        protected boolean isReady(Activity activity) {
            return true;
        }
    }

    /** Shows an ad, then has it fail and be dismissed, logging where the action runs. */
    private String run(int state, boolean shows) {
        log.clear();
        Helper helper = new Helper(state, shows);
        // A null activity is enough, as nothing in this subclass reads it.
        helper.show(null, () -> log.add("action"));
        // Markers go in before each callback, so an action between failed and dismissed means
        // onFailed ran it.
        log.add("failed");
        helper.onFailed();
        log.add("dismissed");
        helper.onDismissed();
        return String.join(" ", log);
    }

    @Test
    public void thePendingActionRunsOnceAtThePointItsStateNames() {
        // Each expected string holds action exactly once; with shows false, an ON_DISMISS action
        // runs right after the show attempt instead of waiting for a dismissal.
        assertEquals("action show failed dismissed", run(InterstitialState.BEFORE_SHOW, true));
        assertEquals("show action failed dismissed", run(InterstitialState.AFTER_SHOW, true));
        assertEquals("show failed dismissed action", run(InterstitialState.ON_DISMISS, true));
        assertEquals("show failed action dismissed", run(InterstitialState.ON_DISMISS_OR_FAILURE, true));
        assertEquals("show action failed dismissed", run(InterstitialState.ON_DISMISS, false));
    }

    @Test
    public void theAudioReceiverKeepsThePausedTrackFromTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist list = PlaylistTest.list("Audio218940/playlist", 2);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        InterstitialHelperBase.registerAudioReceiver(app);
        // awaitingItem is static and set here by hand; the broadcasts below run with it on.
        InterstitialHelperBase.awaitingItem = true;
        // A state change that names no state is ignored, and the receiver keeps waiting.
        for (String state : new String[] {null, "Buffering"}) {
            // A null state and Buffering are sent first; the final assert shows neither leaves
            // currentItem on anything but the paused track.
            app.sendBroadcast(new Intent("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.STATE", state));
            shadowOf(Looper.getMainLooper()).idle();
        }

        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(
                "com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX", 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before the assert so the static receiver takes no further broadcasts.
        InterstitialHelperBase.unregisterAudioReceiver(app);

        assertEquals(list.getUri(1), InterstitialHelperBase.currentItem.uri);
        // Clears the 1000 ms provider set at the start of this test.
        ShadowMediaPlayer.resetStaticState();
    }
}
