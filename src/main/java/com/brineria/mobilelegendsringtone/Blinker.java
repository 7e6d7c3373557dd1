package com.brineria.mobilelegendsringtone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    /**
     * The main looper means the task always runs on the UI thread, whatever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick reposts after the task returns, so runs drift later by the task's own
            // running time.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starting a running blinker changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes half a second after start(), not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
