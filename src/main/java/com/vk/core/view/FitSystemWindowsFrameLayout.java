package com.vk.core.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * A frame that takes the system window insets (status and navigation bar) as padding, through
 * applyInsets, and remembers the last ones.
 */
public class FitSystemWindowsFrameLayout extends FrameLayout {

    /** Which part of the insets counts as the top. */
    public interface TopInsetProvider {
        int getInset(Rect insets);
    }

    private static final TopInsetProvider topInsetProvider = new TopInsetProvider() {
        @Override
        public int getInset(Rect insets) {
            return insets == null ? 0 : insets.top;
        }
    };

    private final Rect lastInsets = new Rect();

    public FitSystemWindowsFrameLayout(Context context) {
        this(context, null);
    }

    public FitSystemWindowsFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitSystemWindowsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static TopInsetProvider getTopInsetProvider() {
        return topInsetProvider;
    }

    public Rect getLastInsets() {
        return lastInsets;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (getFitsSystemWindows()) {
            applyInsets(new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()));
            return insets.consumeSystemWindowInsets();
        }
        return super.onApplyWindowInsets(insets);
    }

    /** Pads the content by the insets; returns the insets it took. */
    @NonNull
    public Rect applyInsets(@NonNull Rect insets) {
        lastInsets.set(insets);
        setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return insets;
    }
}
