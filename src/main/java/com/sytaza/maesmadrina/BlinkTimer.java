/*
 * Runs a callback repeatedly on the main looper: task runs it, then posts itself again
 * intervalMillis later, so ticks are spaced from the end of each run.
 */
package com.sytaza.maesmadrina;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running is set. The owner posts
 * task to start it, and removes it from handler and clears running to stop it.
 */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500L;
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        this.task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the runnable, so a runnable that clears running ends the chain
                // itself.
                if (BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.intervalMillis);
                }
            }
        };
    }
}
