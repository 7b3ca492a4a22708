/*
 * Delivers a view's measured height once both its width and height are positive. If the view is
 * already measured, the callback runs at once; otherwise a pre-draw listener is added that checks
 * before each frame and removes itself after reporting. The view is held weakly, so the waiter
 * does not keep it alive.
 */
package com.vk.core.util;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public final class MeasureWaiter implements ViewTreeObserver.OnPreDrawListener {
    private final WeakReference<View> viewRef;
    private final SizeCallback callback;

    private static int getMeasuredWidth(View view) {
        return view == null ? 0 : view.getMeasuredWidth();
    }

    private static int getMeasuredHeight(View view) {
        return view == null ? 0 : view.getMeasuredHeight();
    }

    /**
     * Calls back synchronously when the view is already measured; otherwise a waiter is created,
     * which registers itself with the view's tree observer.
     */
    public static void whenMeasured(View view, SizeCallback callback) {
        int width = getMeasuredWidth(view);
        int height = getMeasuredHeight(view);

        if (width > 0 && height > 0) {
            callback.onSizeReady(height);
        } else {
            new MeasureWaiter(view, callback);
        }
    }

    private MeasureWaiter(View view, SizeCallback callback) {
        this.viewRef = new WeakReference<View>(view);
        this.callback = callback;
        view.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public final boolean onPreDraw() {
        final View view = viewRef.get();

        if (view == null) {
            // View has been garbage collected; let drawing proceed
            return true;
        }

        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

        if (!viewTreeObserver.isAlive()) {
            // Observer is no longer usable; let drawing proceed
            return true;
        }

        int width = getMeasuredWidth(view);
        int height = getMeasuredHeight(view);

        if (width > 0 && height > 0) {
            // View has been measured: stop listening and report the height
            viewTreeObserver.removeOnPreDrawListener(this);
            callback.onSizeReady(height);

            return true;
        }

        // Not measured yet; keep waiting
        return true;
    }

    public interface SizeCallback {
        void onSizeReady(int height);
    }
}
