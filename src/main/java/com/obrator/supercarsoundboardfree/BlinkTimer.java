/*
 * Repeats a task on the main looper every BLINK_INTERVAL_MS: start posts tick after one interval,
 * and each tick posts itself again while running is set.
 */
package com.obrator.supercarsoundboardfree;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every BLINK_INTERVAL_MS between start and stop. Starting a
 * running timer restarts its interval; stopping a stopped one does nothing.
 */
public class BlinkTimer {
    static final long BLINK_INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the task always runs on the UI thread whatever thread built the
     * timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked so a tick already dispatched does nothing once stop has run.
            if (running) {
                task.run();
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing the pending tick first keeps a second start from chaining two ticks.
        handler.removeCallbacks(tick);
        running = true;
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, BLINK_INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
