/*
 * Runs a polling thread that flushes the DataStore once a minute, starting immediately. A flush
 * failure is logged and does not change the interval. The running flag makes repeated start or
 * stop calls do nothing.
 */
package sova.sync.online;

import java.util.concurrent.TimeUnit;

import sova.x.data.DataStore;
import sova.app.utils.L;
import sova.app.utils.PollingThread;

final class BenchmarkDaemon {

    private static final long intervalMs = TimeUnit.MINUTES.toMillis(1L);

    private boolean running = false;
    private PollingThread thread = null;

    public BenchmarkDaemon() {
        thread = null;
    }

    public final void start() {
        if (running) {
            return;
        }

        running = true;
        thread = new PollingThread(new BenchmarkTask());
        thread.setName("BenchmarkDispatchDaemon");
        // A zero initial delay makes the first flush happen as soon as the thread starts.
        thread.resetDelay(0L);
        thread.setPaused(false);
        thread.start();
    }

    public final void stop() {
        if (!running) {
            return;
        }

        thread.interrupt();
        running = false;
        thread = null;
    }

    private final class BenchmarkTask implements PollingThread.DelayProvider{
        @Override
        public final long nextDelay() {
            try {
                DataStore.getInstance().flush();
            } catch (Throwable ex) {
                L.debug(ex);
            }

            // Returns one minute whether the flush succeeded or threw.
            return intervalMs;
        }
    }

}
