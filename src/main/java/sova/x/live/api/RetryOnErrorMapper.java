/*
 * Used as a retryWhen handler. It flatMaps each error through IoRetryDelayMapper, so an
 * IOException resubscribes after a 3000 ms timer and any other error ends the stream with that
 * error.
 */
package sova.x.live.api;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

final class RetryOnErrorMapper implements Function<Observable<Throwable>, Observable<?>> {
    final LivePollManager manager;

    RetryOnErrorMapper(LivePollManager livemanager) {
        super();
        manager = livemanager;
    }

    @Override
    public final Observable<?> apply(Observable<Throwable> jflowable)
            throws Exception {
        return jflowable.flatMap(
                new IoRetryDelayMapper(this));
    }
}
