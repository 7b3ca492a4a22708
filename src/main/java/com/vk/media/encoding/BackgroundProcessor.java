/*
 * Runs one job at a time on a private single-thread executor: process queues a task that, only
 * when hasWork agrees, calls onStart, encode and onComplete with its result, all on that thread.
 * The base hasWork is false, so subclasses must override it for anything to run.
 */
package com.vk.media.encoding;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundProcessor {

    public static final String TAG = "a";

    protected final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Volatile so isRunning sees the value set by the worker thread from any thread.
     */
    protected volatile boolean running = false;

    public interface ProcessListener {

        void onStart();

        void onComplete(boolean success);
    }

    public final boolean isRunning() {
        return running;
    }

    public final void process(final ProcessListener listener) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (hasWork()) {
                    listener.onStart();
                    boolean success = encode();
                    listener.onComplete(success);
                }
            }
        });
    }

    protected boolean hasWork() {
        return false;
    }

    protected abstract boolean encode();
}
