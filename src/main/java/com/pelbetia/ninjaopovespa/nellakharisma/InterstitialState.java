/*
 * Groups four int codes that an InterstitialHelperBase's getState() returns; the private
 * constructor keeps the holder from being instantiated.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * When an {@link InterstitialHelperBase} runs its pending action, as its getState() answers.
 */
public final class InterstitialState {

    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Once the ad is showing. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is dismissed. */
    public static final int ON_DISMISS = 2;
    /** When the ad is dismissed or fails. */
    public static final int ON_DISMISS_OR_FAILURE = 3;

    private InterstitialState() {
    }
}
