package sova.x.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Work off the main thread: execute(task, delayMs) runs the task on a background thread after the
 * delay (0: at once).
 */
public final class BackgroundTasks {

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private BackgroundTasks() {
    }

    public static void execute(Runnable task, long delayMs) {
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
