package sova.x.live.api;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

final class IoRetryDelayMapper implements
		Function<Throwable, Observable<?>> {
	final RetryOnErrorMapper parent;

	IoRetryDelayMapper(RetryOnErrorMapper retryonerrormapper) {
		super();
		parent = retryonerrormapper;
    }

	@Override
	public final Observable<?> apply(Throwable throwable) throws Exception {

		// Only an IOException maps to a 3000 ms timer. Every other Throwable is
		// re-emitted unchanged as an error.
		if (throwable instanceof IOException) {
			Observable.just(new Object());
			return Observable.timer(3000L, TimeUnit.MILLISECONDS);
		} else {
			return Observable.error(throwable);
		}
    }
}
