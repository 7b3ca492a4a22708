package sova.x.live.base.retry;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

import static org.junit.Assert.assertEquals;

public class RetryWithDelayTest {

    /** The live long poll is sent again after the delay each time one poll completes. */
    @Test
    public void completedPollIsRepeated() {
        final AtomicInteger polls = new AtomicInteger();
        Object got = Observable.defer(() -> Observable.just(polls.incrementAndGet()))
                .repeatWhen(new RetryWithDelay(5))
                .take(3)
                .toList()
                .blockingGet();
        assertEquals(Arrays.asList(1, 2, 3), got);
    }
}
