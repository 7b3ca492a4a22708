/*
 * Runs a task on the main looper again and again: start posts one tick after the delay, and each
 * tick runs the task, then reposts itself period milliseconds later until stop removes it.
 */
package sova.x.audio.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every period milliseconds from start(delay) until stop().
 */
public final class ProgressTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long period;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, period);
        }
    };

    public ProgressTimer(Runnable task, long period) {
        this.task = task;
        this.period = period;
    }

    public void start(long delay) {
        // Dropping any pending tick first keeps a restart from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
