/*
 * Base for a UI-thread task that a queue drives through package-private hooks. start runs execute,
 * handleResult and handleError pass to the overridable onResult and onError, and finish calls
 * onFinish. Subclasses report their outcome with deliverResult or deliverError, which forward to
 * the TaskListener set by setListener. Both hold the lock, so swapping the listener cannot
 * interleave with a delivery, and output is dropped while no listener is set.
 */
package com.vk.im.ui.utils.ui_queue_task;

import android.support.annotation.UiThread;
import android.util.Log;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.util.ThrowableUtils;
import com.vk.im.engine.internal.causation.Causation;
import com.vk.im.engine.internal.causation.CausationFactory;
import com.vk.im.engine.internal.causation.CausationHolder;

public abstract class LightTask<T> implements CausationHolder {
    private static final String logTag = "b";
    private final Object lock = new Object();
    private volatile TaskListener listener;
    private Causation causation;

    final void setListener(TaskListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    @Override
    public final Causation getCause() {
        return causation;
    }

    @Override
    public final void acknowledge(Object causation) {
        this.causation = CausationFactory.create(causation);
    }

    @UiThread
    protected abstract void execute();

    @UiThread
    protected void onResult(final T data) {

    }

    @UiThread
    protected void onError(final Throwable error) {
        Log.e(logTag, error.getMessage(), error);
    }

    @UiThread
    protected void onFinish() {

    }

    protected final void deliverResult(final T data) {
        synchronized (lock) {
            if (listener != null) {
                listener.onSuccess(data);
            }
        }
    }

    protected final void deliverError(final Throwable error) {
        synchronized (lock) {
            if (listener != null) {
                // causation is set only by acknowledge, so deliverError needs acknowledge to have
                // been called first.
                ThrowableUtils.attachCause(error, causation.getThrowable());
                listener.onFailure(error);
            }
        }
    }

    @UiThread
    final void start() {
        execute();
    }

    @UiThread
    final void handleResult(final Object data) {
        // Unchecked cast: with T erased nothing is checked here, and a wrong type fails only where
        // onResult's code uses it as T.
        onResult((T) data);
    }

    @UiThread
    final void handleError(final Throwable error) {
        // Interruptions still reach onError but are not sent to the tracker.
        if (!ThrowableUtils.isInterruption(error)) {
            VkTracker.INSTANCE.logException(error);
        }
        onError(error);
    }

    @UiThread
    final void finish() {
        onFinish();
    }

    @Override
    public String toString() {
        return "LightTask{}";
    }
}
