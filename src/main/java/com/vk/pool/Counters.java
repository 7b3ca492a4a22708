/*
 * Pooled set of traffic and error tallies. obtain marks an instance live. release zeroes every
 * field and then returns the instance to the pool. The compareAndSet guard turns any further
 * release before the next obtain into a no-op, so the instance is not added to the pool twice.
 */
package com.vk.pool;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Counters {
    private static final ObjectPool<Counters> pool = new ObjectPool<>(Counters::new);

    public static Counters obtain() {
        Counters counters = pool.poll();
        counters.released.set(false);
        return counters;
    }

    private final AtomicBoolean released = new AtomicBoolean();

    public int sentCount;
    public int receivedCount;
    public long totalBytes;

    public int errorCount;
    public int retryCount;
    public int timeoutCount;
    public int dropCount;

    public int lastLatency;

    public void release() {
        if (released.compareAndSet(false,true)) {
            sentCount = 0;
            receivedCount = 0;
            totalBytes = 0;

            errorCount = 0;
            retryCount = 0;
            timeoutCount = 0;
            dropCount = 0;

            lastLatency = 0;

            pool.add(this);
        }
    }

}
