/*
 * Keeps an activity's root content view as tall as the visible window area, so it shrinks when the
 * soft keyboard covers part of the screen. attach registers a global layout listener, and detach
 * removes it and drops the view references.
 */
package com.vk.core.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class KeyboardHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public static KeyboardHeightListener attach(Activity activity) {
        // Takes the first child of android.R.id.content. Its layout params must be
        // FrameLayout.LayoutParams for the cast in the constructor.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return new KeyboardHeightListener(content);
    }

    private View contentView;
    private FrameLayout.LayoutParams layoutParams;
    /**
     * Starts at 0, so the first layout with a visible height always applies it.
     */
    private int lastHeight;

    private KeyboardHeightListener(ViewGroup contentView) {
        this.contentView = contentView;
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        layoutParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
    }

    public final void detach() {
        if (contentView != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        contentView = null;
        layoutParams = null;
    }

    @Override
    public final void onGlobalLayout() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int height = r.bottom - r.top;

        if (height != lastHeight) {
            layoutParams.height = height;
            lastHeight = height;
            contentView.requestLayout();
        }
    }
}
