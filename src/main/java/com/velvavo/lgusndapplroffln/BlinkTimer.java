package com.velvavo.lgusndapplroffln;

import android.os.Handler;
import android.os.Looper;

// Runs a task on the main thread every half second, from start() until stop(): the screens blink
// their current-time view with it while playback is paused
public class BlinkTimer {

    private static final long BLINK_INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked again on every tick: stop() called from inside the task cannot remove the
            // tick it runs in, and this check ends the chain on the next tick.
            if (running) {
                task.run();
                handler.postDelayed(this, BLINK_INTERVAL_MILLISECS);
            }
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start() while running would post a second tick chain and blink at twice the
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, BLINK_INTERVAL_MILLISECS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
