/*
 * Pads the bottom of one view by the part of the screen that lies below the window's visible
 * frame, so its content stays above the soft keyboard. A global layout listener on the decor view
 * recomputes the padding on every layout; the constructor registers it, and detach and attach
 * remove and re-add it.
 */
package com.vk.core.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

public final class WindowInsetsPadder {
    private View decorView, paddedView;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);
            int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
            // With a screen 1920 pixels high and the visible frame ending at 1100, the offset is
            // 820, and it is 0 when nothing covers the window.
            int offset = screenHeight - r.bottom;

            if (offset != 0) {
                // Sets padding only when it differs, because setPadding triggers another layout
                // and so another callback. Left, top and right padding are reset to 0.
                if (paddedView.getPaddingBottom() != offset) {
                    paddedView.setPadding(0, 0, 0, offset);
                }
            } else {
                if (paddedView.getPaddingBottom() != 0) {
                    paddedView.setPadding(0, 0, 0, 0);
                }
            }
        }
    };

    public WindowInsetsPadder(Window window, View paddedView) {
        this.decorView = window.getDecorView();
        this.paddedView = paddedView;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public final void attach() {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public final void detach() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
}
