/*
 * Base class for a lightweight screen whose view and lifecycle are driven by a ScreenContainer.
 * The container attaches itself through attachContainer, asks obtainView for the view, and calls
 * onResume, onPause and onDestroy. The resumed and finished flags mirror those calls, so
 * subclasses that override them must call super. The attached container also supplies the
 * Activity, so getActivity, isActive and the resource helpers depend on the screen being attached.
 * The navigation calls push and finish only forward to the container and do nothing while
 * detached.
 */
package com.vk.core.simplescreen;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class Screen2 {

    /**
     * Bound to the main looper, so postDelayed runnables run on the UI thread whichever thread
     * posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    private ScreenContainer container;
    private boolean finished = false;
    private boolean resumed = false;

    @NonNull
    public abstract View createView(LayoutInflater inflater);

    public void onScreenModeChanged(int screenMode) {}

    public boolean handleBackPress() {
        return false;
    }

    @NonNull
    public final View obtainView(LayoutInflater inflater) {
        // The view is created once and cached, and later calls return the same instance until
        // attachContainer drops it.
        if (view == null) {
            view = createView(inflater);
            view.setClickable(true); //prevent click through
        }
        return view;
    }

    protected final void attachContainer(@Nullable ScreenContainer container) {
        if (this.container != container) {
            this.container = container;

            // Changing containers detaches and forgets the old view, so the next obtainView builds
            // a fresh one through createView for the new parent.
            if (view != null) {
                final ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view = null;
            }
        }
    }

    public void finish() {
        // container.pop() removes whichever screen is on top of the container's stack. Once
        // onDestroy has set finished, this does nothing.
        if (!finished &&  container != null) {
            container.pop();
        }
    }

    @CallSuper
    public void onDestroy() {
        finished = true;
    }

    @CallSuper
    public void onResume() {
        resumed = true;
    }

    @CallSuper
    public void onPause() {
        resumed = false;
    }

    public final void push(Screen2 screen) {
        if (container != null) {
            container.push(screen);
        }
    }

    public final boolean isActive() {
        return getActivity() != null && !finished;
    }

    public final Activity getActivity() {
        return container != null ? container.activity : null;
    }

    @NonNull
    public final Resources getResources3() {
        return getActivity().getResources();
    }

    @NonNull
    public final String getString3(int stringRes) {
        // Returns an empty string instead of throwing when the screen is detached or the resource
        // lookup fails.
        try {
            //noinspection ConstantConditions
            return getActivity().getResources().getString(stringRes);
        } catch (Exception e) {
            return "";
        }
    }

    public final View getView() {
        return view;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isResumed() {
        return resumed;
    }

    public final void postDelayed(Runnable runnable, long delayMS) {
        handler.postDelayed(runnable, delayMS);
    }
}
