/*
 * Runs a loop that repeatedly calls DelayProvider.nextDelay, waiting between calls for the number
 * of milliseconds the previous call returned. All waits happen on one lock. setPaused(true) makes
 * the loop block there until setPaused(false) interrupts it, and the overridden interrupt sets
 * stopped so the loop ends at its next check.
 */
package sova.app.utils;

import android.os.SystemClock;

public final class PollingThread extends Thread
{
    private final Object lock = new Object();
    private final DelayProvider delayProvider;

    /**
     * Read only when run begins, to time the first call, so resetDelay changes behaviour only
     * before the thread starts.
     */
    private volatile long delayMs;
    private volatile boolean paused;
    private volatile boolean stopped;

    public PollingThread(DelayProvider delayProvider)
    {
        this.delayProvider = delayProvider;
        this.delayMs = 0;
        this.paused = false;
        this.stopped = false;
    }

    public final void resetDelay(long delayMs)
    {
        this.delayMs = delayMs;
    }

    public final void setPaused(boolean paused)
    {
        synchronized (lock)
        {
            if (this.paused != paused)
            {
                this.paused = paused;
                if (!paused)
                {
                    // The interrupt breaks the untimed pause wait; the loop continues, sees paused
                    // false and waits out what remains of the old schedule. After a 20 s pause
                    // with a 5 s delay, waitTimeMs is negative and nextDelay runs at once.
                    super.interrupt();
                }
            }
        }
    }

    @Override
    public final void interrupt()
    {
        stopped = true;
        super.interrupt();
    }

    @Override
    public final void run()
    {
        long nextExecutionMs = SystemClock.elapsedRealtime() + this.delayMs;

        while (!stopped)
        {
            synchronized (lock)
            {
                // A pause set during the timed wait takes effect only after that wait ends and
                // nextDelay has run once more.
                if (paused)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException ignored)
                    {
                        continue;
                    }
                }
            }

            final long waitTimeMs = nextExecutionMs - SystemClock.elapsedRealtime();

            if (waitTimeMs > 0)
            {
                synchronized (lock)
                {
                    try
                    {
                        lock.wait(waitTimeMs);
                    }
                    catch (InterruptedException ignored)
                    {
                        continue;
                    }
                }
            }

            final long nextDelayMs = delayProvider.nextDelay();
            nextExecutionMs = SystemClock.elapsedRealtime() + nextDelayMs;
        }
    }

    public interface DelayProvider
    {
        long nextDelay();
    }
}
