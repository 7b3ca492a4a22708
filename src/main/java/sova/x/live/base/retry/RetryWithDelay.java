/*
 * Maps each incoming error to a timer that fires after the given delay, so the source is retried.
 * Past the attempt limit it emits a new empty Throwable instead of the original error.
 */
package sova.x.live.base.retry;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Class helps to repeat Rx requests with delay
 */
public final class RetryWithDelay implements Function {

    int maxRetries = -1;
    int retryDelayMillis;
    int attempts = 0;

    public RetryWithDelay(final int delay) {
        this(delay, -1);
    }

    private RetryWithDelay(final int delay, final int maxRetries) {
        retryDelayMillis = delay;
        this.maxRetries = maxRetries;
    }

    @Override
    public final Object apply(final Object observable) throws Exception {

        return ((Observable) observable).flatMap(new Function() {
            @Override
            public final Object apply(final Object o) throws Exception {
                // With maxRetries 2, errors one and two get timers and the third returns an error.
                // A negative limit makes the check always pass, though attempts still counts up.
                if ((attempts++ < maxRetries) || maxRetries < 0) {
                    Observable.just(new Object());
                    return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(new Throwable());
            }
        });
    }
}
