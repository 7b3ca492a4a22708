package com.vk.im.ui.utils.ui_queue_task;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Runs LightTasks one after another on the main thread: the next task starts when the running one
 * has delivered its result or error.
 */
public final class UiQueueTaskExecutor {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<LightTask<?>> pending = new ArrayDeque<>();
    private LightTask<?> running;
    private boolean shutdown;

    /**
     * Queues the task; tag is the cause the task records for error reports.
     */
    public void submit(@Nullable Object tag, LightTask<?> task) {
        if (shutdown) {
            return;
        }
        task.acknowledge(tag);
        pending.add(task);
        runNext();
    }

    public void post(@Nullable Object tag, LightTask<?> task) {
        submit(tag, task);
    }

    /**
     * Drops the queued and the running tasks of the given class.
     */
    public void cancel(Class<?> type) {
        Iterator<LightTask<?>> it = pending.iterator();
        while (it.hasNext()) {
            if (type.isInstance(it.next())) {
                it.remove();
            }
        }
        if (type.isInstance(running)) {
            stopRunning();
            runNext();
        }
    }

    /**
     * Drops every queued task and stops the running one.
     */
    public void clear() {
        pending.clear();
        stopRunning();
    }

    public void shutdown() {
        clear();
        shutdown = true;
    }

    /**
     * The number of tasks not yet finished, the running one included.
     */
    public int size() {
        return pending.size() + (running != null ? 1 : 0);
    }

    private void stopRunning() {
        LightTask<?> task = running;
        running = null;
        if (task != null) {
            task.setListener(null);
            task.finish();
        }
    }

    private void runNext() {
        if (running != null || pending.isEmpty()) {
            return;
        }
        final LightTask<?> task = pending.poll();
        running = task;
        task.setListener(new TaskListener() {
            @Override
            public void onSuccess(final Object data) {
                deliver(task, data, null);
            }

            @Override
            public void onFailure(final Throwable error) {
                deliver(task, null, error);
            }
        });
        try {
            task.start();
        } catch (Throwable t) {
            deliver(task, null, t);
        }
    }

    private void deliver(final LightTask<?> task, final Object data, final Throwable error) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (running != task) {
                    return;
                }
                task.setListener(null);
                if (error != null) {
                    task.handleError(error);
                } else {
                    task.handleResult(data);
                }
                if (running == task) {
                    running = null;
                    task.finish();
                }
                runNext();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
