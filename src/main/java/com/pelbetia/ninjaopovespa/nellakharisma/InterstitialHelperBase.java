/*
 * Base for interstitial ad helpers. It defers a caller's action until a point chosen by the
 * subclass's getState(): before the show, after the show, on dismissal, or on dismissal or
 * failure. show() stores the action and calls tryShow(), and subclasses report the outcome through
 * onDismissed() and onFailed(); every one of these paths tells AdBanner the interstitial is done.
 * A static receiver, shared by all helpers, listens for audio state broadcasts and records the
 * current AudioItem when a pause arrives while awaitingItem is set.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state_name = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.STATE");
                // PlayerState.valueOf throws IllegalArgumentException on a name that is not a
                // constant, and so does a missing extra, so unknown states are dropped here first.
                if (!AudioService.PlayerState.isState(state_name)) {
                    return;
                }
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(state_name);

                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is raised captures
                        // the item; clearing the flag makes later pauses leave currentItem alone.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    private static AudioServiceReceiver audioReceiver;

    static Context appContext;

    // Decides when the pending action runs.
    protected abstract int getState();

    boolean enabled = true;

    static boolean paused = false;
    static boolean awaitingItem = false;
    static AudioItem currentItem = null;

    abstract protected boolean canShow();

    static void registerAudioReceiver(Context context) {
        // Registers at most once; further calls do nothing until unregisterAudioReceiver clears
        // the reference.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered with this context; the reference is cleared either way, so a later
                // register starts fresh.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private Runnable pendingAction;

    public final boolean show(Activity activity, Runnable pending_action) {
        // Replaces any action left from an earlier call. With BEFORE_SHOW it runs here, before the
        // ad is even tried, and the second runPendingAction below finds it already null.
        pendingAction = pending_action;
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdBanner.onInterstitialDone();
        }

        boolean result = tryShow(activity);
        // A false result from tryShow runs the action whatever the state, so the caller's action
        // is not left waiting for a dismissal that will not come.
        if (!result || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdBanner.onInterstitialDone();
        }
        return result;
    }

    abstract protected boolean tryShow(Activity activity);

    /**
     * Clearing after running ensures each stored action runs at most once, whichever callback
     * reaches it first.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected void onActivityCreated(Activity activity) {

    }

    protected final void onDismissed() {
        // With BEFORE_SHOW or AFTER_SHOW the action has already run in show(), so a dismissal only
        // notifies AdBanner.
        if (getState() == InterstitialState.ON_DISMISS ||
                getState() == InterstitialState.ON_DISMISS_OR_FAILURE) {
            runPendingAction();
        }
        AdBanner.onInterstitialDone();
    }

    protected final void onFailed() {
        // Only ON_DISMISS_OR_FAILURE runs the action on failure; with ON_DISMISS it stays stored.
        if (getState() == InterstitialState.ON_DISMISS_OR_FAILURE) {
            runPendingAction();
        }
        AdBanner.onInterstitialDone();
    }

    abstract protected boolean isReady(Activity activity);
}
