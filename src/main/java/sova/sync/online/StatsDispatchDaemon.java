/*
 * Runs two polling threads for statistics. One flushes the tracker and commits its store every
 * minute. The other sends the collected stats every minute and retries after thirty seconds on
 * failure. Both start with zero delay and are started and interrupted together under the running
 * flag. Keeping them separate means a slow or failing send does not hold up commits.
 */
package sova.sync.online;

import java.util.concurrent.TimeUnit;

import sova.x.data.StatsTracker;
import sova.app.utils.L;
import sova.app.utils.PollingThread;

final class StatsDispatchDaemon {

    /**
     * Interval used by the commit task.
     */
    private final static long benchmarkIntervalMs = TimeUnit.MINUTES.toMillis(1L);
    private final static long sendIntervalMs = TimeUnit.MINUTES.toMillis(1L);
    private final static long retryDelayMs = TimeUnit.SECONDS.toMillis(30L);

    private boolean running = false;
    private PollingThread commitThread = null;
    private PollingThread sendThread = null;

    public StatsDispatchDaemon() {
        this.commitThread = null;
        this.sendThread = null;
    }

    public final void start() {
        if (running) {
            return;
        }

        running = true;
        commitThread = new PollingThread(new StatsCommitTask());
        commitThread.setName("StatsDispatchDaemon::Commit");
        commitThread.resetDelay(0L);
        commitThread.setPaused(false);
        commitThread.start();

        sendThread = new PollingThread(new StatsSendTask());
        sendThread.setName("StatsDispatchDaemon::Send");
        sendThread.resetDelay(0L);
        sendThread.setPaused(false);
        sendThread.start();
    }

    public final void stop() {
        if (!running) {
            return;
        }

        commitThread.interrupt();
        sendThread.interrupt();
        running = false;
        commitThread = null;
        sendThread = null;
    }

    private final class StatsCommitTask implements PollingThread.DelayProvider{
        @Override
        public final long nextDelay() {
            StatsTracker.flush();
            StatsTracker.getInstance().getStore().commit();
            // Returns one minute after each commit. Unlike the send task, this method catches
            // nothing, so a thrown error propagates out to PollingThread.
            return benchmarkIntervalMs;
        }
    }

    private final class StatsSendTask implements PollingThread.DelayProvider {
        @Override
        public final long nextDelay() {
            try {
                StatsTracker.send();
                return sendIntervalMs;
            } catch (Throwable ex) {
                L.debug(ex);
                // A send that throws is logged and retried after thirty seconds rather than a full
                // minute.
                return retryDelayMs;
            }
        }
    }
}
