package com.vk.core.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Class that wraps the standard Scroller and scales the duration of scrolls by a multiplier.
 */
public final class ScaledScroller extends Scroller {

    /**
     * Default 1.5, so a 250 ms scroll runs for 375 ms.
     */
    private double scaleFactor = 1.5;

    /**
     * Creates an instance.
     * @param context context instance
     */
    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /** Sets the scaling of the duration to apply. */
    public final void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /** Scales the duration of every scroll by the scale factor. */
    @Override
    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated: 333 * 1.5 = 499.5 becomes 499.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scaleFactor));
    }
}
