/*
 * Tracks one delay window on the main looper. Scheduling queues an empty message with code 0, and
 * the window counts as pending while that message is still queued. All methods are synchronized,
 * so checkAndSchedule checks and schedules in one step.
 */
package com.vk.core.util;

import android.os.Handler;
import android.os.Looper;

public final class DelayedAction {
    /**
     * The Handler has no callback, so the message does nothing when delivered. Its presence in the
     * queue is the only state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long delayMillis;

    public DelayedAction(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Schedule if it is not already scheduled
     * @return true if it has been already scheduled
     */
    public final synchronized boolean checkAndSchedule() {
        if (isPending()) {
            return true;
        } else {
            schedule();
            return false;
        }
    }

    public final synchronized boolean isPending() {
        return handler.hasMessages(0);
    }

    public final synchronized void schedule() {
        postDelayedMessage(delayMillis);
    }

    private synchronized void postDelayedMessage(long delay) {
        handler.sendEmptyMessageDelayed(0, delay);
    }
}
