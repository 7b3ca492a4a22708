/*
 * Polls the account API from a background thread every minute to refresh DataStore. A successful
 * result updates the store with the result's two values, and an unsuccessful one clears it. Errors
 * end in the catch, which logs them and retries after thirty seconds. Unlike the other daemons,
 * start and stop are synchronized on the daemon.
 */
package sova.sync.online;

import java.util.concurrent.TimeUnit;

import sova.api.APIException;
import sova.api.ApiRequest2.ApiError;
import sova.api.ResultListener;
import sova.x.api.account.AccountApi;
import sova.x.data.DataStore;
import sova.app.utils.L;
import sova.app.utils.PollingThread;

final class PingUrlDaemon {

    private static final long intervalMs = TimeUnit.MINUTES.toMillis(1L);
    private static final long timeoutMs = TimeUnit.SECONDS.toMillis(30L);

    private boolean running = false;
    private PollingThread thread = null;

    /**
     * start and stop already hold this same lock when they call it, and Java monitors are
     * reentrant.
     */
    private synchronized boolean isRunning() {
        return this.running;
    }

    public final synchronized void start() {
        if (isRunning()) {
            return;
        }

        running = true;
        thread = new PollingThread(new PingUrlTask());
        thread.setName("GetPingUrlDaemon");
        thread.resetDelay(0L);
        thread.setPaused(false);
        thread.start();
    }

    public final synchronized void stop() {
        if (!isRunning()) {
            return;
        }

        thread.interrupt();
        thread = null;
        running = false;
    }

    final class PingUrlTask implements PollingThread.DelayProvider {
        @Override
        public final long nextDelay() {
            try {
                // onError throws APIException, so an error raised while execSyncWithCallback runs
                // reaches the catch below and yields the retry delay.
                new AccountApi().setCallback(new ResultListener() {
                    @Override
                    public final void onResult(Object data) {
                        final AccountApi.Result result = (AccountApi.Result) data;
                        // An unsuccessful result clears the store instead of keeping the old
                        // values.
                        if (result.success) {
                            DataStore.getInstance().update(result.first, result.second);
                        } else {
                            DataStore.getInstance().clear();
                        }
                    }

                    @Override
                    public final void onError(ApiError err) {
                        throw new APIException(err);
                    }
                }).execSyncWithCallback();
                // One minute after a call that did not throw.
                return intervalMs;
            } catch (Throwable ex) {
                L.debug(ex);
                return timeoutMs;
            }
        }
    }

}
