package com.telsara.music.ladyzamar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every interval while it is running; the owner starts it by
 * posting runnable and setting running, and stop ends it.
 */
public class Blinker {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    volatile boolean running;

    final Runnable runnable;

    public Blinker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // A tick that was already queued when stop cleared running ends here without
                // posting another.
                if (running) {
                    tick.run();
                    // Reposts itself, so ticks come every interval (500 ms) until running goes
                    // false.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
