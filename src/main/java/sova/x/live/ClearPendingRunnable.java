/*
 * Ends a recovery by clearing the playback's recovering flag and dropping its player reference.
 */
package sova.x.live;

/* package */class ClearPendingRunnable implements Runnable {
    final Recovery recovery;

    ClearPendingRunnable(Recovery recovery) {
        this.recovery = recovery;
    }

    @Override
    public void run() {
        recovery.playback.recovering = false;
        recovery.playback.player = null;
    }
}
