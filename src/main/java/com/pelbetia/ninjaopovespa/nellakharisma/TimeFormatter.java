/*
 * Turns millisecond play times into m:ss text.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import java.util.Locale;

/**
 * Formats play times for the time labels.
 */
public final class TimeFormatter {

    /**
     * Milliseconds as minutes and seconds, "m:ss"; negative (unknown) times as 0:00.
     */
    public static String format(int milliseconds) {
        // Integer division drops partial seconds, so 2100 ms is 2 s and shows 0:02; minutes are
        // not capped, so 3,600,000 ms shows 60:00.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private TimeFormatter() {
    }
}
