/*
 * Turns an Observable of errors into an Observable of retry signals. Each error is mapped to a
 * timer that fires after the delay. Once the attempt limit is passed, the error itself is
 * re-emitted to end the stream. A negative limit means retries never stop.
 */
package sova.x.live.base.retry;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Class helps to repeat Rx requests with delay
 */
public final class RetryWithDefaultDelay implements Function {

    int maxRetries = -1;
    int retryDelayMillis;
    int attempts = 0;

    /**
     * Sets a 5000 ms delay and a limit of -1, so retries are unlimited.
     */
    public RetryWithDefaultDelay(final int delay) {
        this(5000, -1);
    }

    private RetryWithDefaultDelay(final int delay, final int maxRetries) {
        retryDelayMillis = delay;
        this.maxRetries = maxRetries;
    }

    @Override
    public final Object apply(final Object observable) throws Exception {

        return ((Observable) observable).flatMap(new Function() {
            @Override
            public final Object apply(final Object t) throws Exception {
                Throwable throwable = (Throwable) t;
                if ((attempts++ < maxRetries) || maxRetries < 0) {
                    Observable.just(new Object());
                    return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
