/*
 * Keeps the user marked online by calling OnlineStatus.markOnline from a polling thread every
 * minute, retrying after thirty seconds on failure. The marked flag records whether any call
 * succeeded. stop therefore sends markOffline only when this run actually marked the user online.
 */
package sova.sync.online;

import java.util.concurrent.TimeUnit;

import sova.x.data.OnlineStatus;
import sova.app.utils.L;
import sova.app.utils.PollingThread;

final class MarkUserOnlineDaemon {

    private static final long intervalMs = TimeUnit.MINUTES.toMillis(1L);
    private static final long timeoutMs = TimeUnit.SECONDS.toMillis(30L);

    private boolean running = false;
    private PollingThread thread = null;
    /**
     * volatile because the polling thread writes it and stop reads it on the caller's thread.
     */
    private volatile boolean marked = false;

    public MarkUserOnlineDaemon() {
        thread = null;
    }

    public final void start() {
        if (running) {
            return;
        }

        running = true;
        thread = new PollingThread(new MarkOnlineTask());
        thread.setName("MarkUserAsOnlineDaemon");
        thread.resetDelay(0L);
        thread.setPaused(false);
        thread.start();

        marked = false;
    }

    public final void stop() {
        if (!running) {
            return;
        }

        thread.interrupt();
        // Skips the offline call when no markOnline call in this run succeeded.
        if (marked) {
            OnlineStatus.markOffline();
        }
        running = false;
        thread = null;

        marked = false;
    }

    private final class MarkOnlineTask implements PollingThread.DelayProvider{

        @Override
        public final long nextDelay() {
            try {
                OnlineStatus.markOnline();
                // Set only after markOnline returns without throwing.
                marked = true;
                return intervalMs;
            } catch (Throwable ex) {
                L.debug(ex);
                return timeoutMs;
            }
        }
    }

}
