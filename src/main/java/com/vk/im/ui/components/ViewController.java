/*
 * Drives a UI piece through a one-way lifecycle: createView, then any number of start and stop
 * calls, then destroy. Each public transition first checks that it runs on the main thread and
 * that the controller is not destroyed. start, stop and destroy also require a created view. Any
 * broken rule throws IllegalStateException. Subclasses supply the view through onCreateView and
 * react through the onStart, onStop and onDestroy hooks.
 */
package com.vk.im.ui.components;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

@Deprecated
@UiThread
public abstract class ViewController {
    private boolean initialized = false;
    private boolean destroyed = false;
    private Context context = null;
    private boolean started = false;

    @NonNull
    public final View createView(@NonNull ViewGroup parent) {
        checkMainThread();
        checkNotDestroyed();
        // A second createView throws, so one instance owns one view.
        if (initialized) {
            throw new IllegalStateException("ViewController is already initialized/created");
        }

        context = parent.getContext();
        final View view = onCreateView(LayoutInflater.from(parent.getContext()), parent);
        // consume all touches so they don't fall through to views below
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Set only after onCreateView returns, so if the hook throws, the controller stays
        // uncreated.
        initialized = true;
        return view;
    }

    public final void start() {
        checkMainThread();
        checkNotDestroyed();
        checkInitialized();
        // A repeated start does nothing; the flag flips before onStart runs, so isStarted already
        // reports true inside the hook.
        if (!started) {
            started = true;
            onStart();
        }
    }

    public final void stop() {
        checkMainThread();
        checkNotDestroyed();
        checkInitialized();
        if (started) {
            started = false;
            onStop();
        }
    }

    public final void destroy() {
        checkMainThread();
        checkNotDestroyed();
        checkInitialized();
        // The hook runs before the context is cleared, so onDestroy can still use getContext().
        onDestroy();

        context = null;
        initialized = false;
        // Once this is set, every later lifecycle call throws, so the instance cannot be reused.
        destroyed = true;
    }

    public final boolean isStarted() {
        return started;
    }

    @NonNull
    protected abstract View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent);

    protected void onStart() {

    }

    protected void onStop() {

    }

    protected void onDestroy() {

    }

    /**
     * Returns null before createView and after destroy.
     */
    protected final Context getContext() {
        return context;
    }

    private static void checkMainThread() {
        // The thread's own Looper must be the main Looper; a thread with no Looper returns null
        // and also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from a UI-thread");
        }
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("ViewController is not initialized/created");
        }
    }

    private void checkNotDestroyed() {
        if (destroyed) {
            throw new IllegalStateException("ViewController is destroyed");
        }
    }
}
