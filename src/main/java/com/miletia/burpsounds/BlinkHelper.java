/*
 * Runs an action on the main looper again and again until stopped. Each run of the wrapped
 * runnable calls the action first and only then checks running, so a stop made inside the action
 * prevents the next post.
 */
package com.miletia.burpsounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats an action on the main thread every intervalMillis. The caller starts it by posting
 * runnable on handler and setting running; each run re-posts itself while running is set, and
 * stop ends it.
 */
final class BlinkHelper {

    /**
     * Bound to the main looper, so the action always runs on the main thread, whatever thread
     * posts the first run.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public long intervalMillis = 500;

    public boolean running;

    public final Runnable runnable;

    BlinkHelper(final Runnable action) {
        runnable = new Runnable() {
            public void run() {
                action.run();

                // Re-read after the action, so clearing running from inside the action ends the
                // cycle without a pending post.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /**
     * Removes a pending run and clears running.
     */
    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
