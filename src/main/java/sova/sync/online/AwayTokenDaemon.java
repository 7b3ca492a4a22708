/*
 * Runs a background polling thread that requests an away token and stores it in the default
 * preferences. Each poll blocks until the request's observable reports a value or an error. It
 * then returns one minute after success or thirty seconds after failure as the delay before the
 * next poll. stop interrupts and discards the thread, so a later start builds a fresh one.
 */
package sova.sync.online;

import android.text.TextUtils;

import com.vk.api.account.AwayTokenRequest;
import com.vk.core.preference.Preference;
import com.vk.dto.FlaggedText;

import io.reactivex.functions.Consumer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sova.x.data.StatsTracker;
import sova.app.utils.L;
import sova.app.utils.PollingThread;

final class AwayTokenDaemon {

    private static final long intervalMs = TimeUnit.MINUTES.toMillis(1L);
    /**
     * Shorter retry delay, used after a failed request or an interrupted wait.
     */
    private static final long timeoutMs = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Makes repeated start or stop calls return without doing anything.
     */
    private boolean running = false;
    private PollingThread thread = null;

    public AwayTokenDaemon() {
        thread = null;
    }

    public final void start() {
        if (running) {
            return;
        }

        running = true;
        thread = new PollingThread(new AwayTokenTask());
        thread.setName("RequestAwayTokenDaemon");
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

    /**
     * Carries the error out of the callback to the waiting poll thread. volatile makes the write
     * visible across threads.
     */
    private static final class ValueHolder<T> {
        public volatile T value;
    }

    private final class AwayTokenTask implements PollingThread.DelayProvider {

        @Override
        public final long nextDelay() {
            // Count of one: either callback counts it down, which releases the await below.
            final CountDownLatch awaiter = new CountDownLatch(1);
            final ValueHolder<Throwable> error = new ValueHolder<>();

            new AwayTokenRequest(StatsTracker.getAwayTokenParam()).toObservable().subscribe(new Consumer<FlaggedText>() {
                @Override
                public final void accept(FlaggedText flaggedText) throws Exception {
                    // A null or empty token text is stored as an empty string.
                    Preference.putString("default_prefs", "get_away_token", TextUtils.isEmpty(flaggedText.text()) ? "" : flaggedText.text());
                    awaiter.countDown();
                }
            }, new Consumer<Throwable>() {
                @Override
                public final void accept(Throwable e) throws Exception {
                    L.error(e);
                    error.value = e;
                    awaiter.countDown();
                }
            });

            try {
                // Blocks the polling thread until a callback fires. An interrupt from stop throws
                // InterruptedException, which is caught below.
                awaiter.await();
                if (error.value != null) {
                    // Rethrowing sends a failed request into the same catch as an interrupt, so
                    // both yield the thirty-second delay.
                    throw error.value;
                }
                return intervalMs;
            } catch (Throwable ex) {
                return timeoutMs;
            }
        }
    }

}
