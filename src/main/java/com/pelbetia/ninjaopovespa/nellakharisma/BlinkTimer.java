/*
 * Repeats a task on the main looper every 500 ms. start posts the first tick, each tick runs the
 * task and then reposts itself, and stop clears the flag and removes any pending tick.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped (the paused time label blinks).
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The running flag keeps a second start from posting a second chain of ticks; the
            // first run comes after one full interval, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
