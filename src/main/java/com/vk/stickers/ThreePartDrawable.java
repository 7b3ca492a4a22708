/*
 * Draws three drawables side by side across its bounds, left to right. Each part's width is either
 * fixed through a setter or, while it is negative (the default -1), computed in onBoundsChange
 * from what the fixed parts leave. Widths set later take effect only at the next bounds change,
 * because the setters just store the value. Drawing and color filters are passed to all three
 * parts, and opacity is taken from the first part.
 */
package com.vk.stickers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public final class ThreePartDrawable extends Drawable {
    private Drawable firstDrawable;
    private int firstWidth = -1;
    private Drawable secondDrawable;
    private int secondWidth = -1;
    private Drawable thirdDrawable;
    /**
     * No setter exists for thirdWidth, so it stays -1 and autoCount is at least 1, which keeps the
     * divisions below away from zero.
     */
    private int thirdWidth = -1;

    public ThreePartDrawable(Drawable first, Drawable second, Drawable third) {
        this.firstDrawable = first;
        this.secondDrawable = second;
        this.thirdDrawable = third;
    }

    public final void draw(Canvas canvas) {
        this.firstDrawable.draw(canvas);
        this.secondDrawable.draw(canvas);
        this.thirdDrawable.draw(canvas);
    }

    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Parts without a fixed width share the remaining width equally.
        int autoCount = 0;
        if (this.firstWidth < 0) {
            autoCount = 1;
        }
        if (this.secondWidth < 0) {
            autoCount++;
        }
        if (this.thirdWidth < 0) {
            autoCount++;
        }
        int first = this.firstWidth;
        if (first < 0) {
            // Only the second part's fixed width is subtracted here. Example: with all parts
            // automatic and a width of 300, each part gets 300 / 3 = 100.
            first = (bounds.width() - Math.max(this.secondWidth, 0)) / autoCount;
        }
        this.firstDrawable.setBounds(bounds.left, bounds.top, bounds.left + first, bounds.bottom);
        int second = this.secondWidth;
        if (second < 0) {
            second = (bounds.width() - Math.max(this.firstWidth, 0)) / autoCount;
        }
        this.secondDrawable.setBounds(bounds.left + first, bounds.top, (bounds.left + first) + second, bounds.bottom);
        // The third part starts after the combined widths of the first two.
        int i2 = first + second;
        int third = this.thirdWidth;
        if (third < 0) {
            // Example: with a width of 300, first fixed at 60 and second at 40, autoCount is 1 and
            // the third part gets 200, ending at the right edge.
            third = ((bounds.width() - Math.max(this.firstWidth, 0)) - Math.max(this.secondWidth, 0)) / autoCount;
        }
        this.thirdDrawable.setBounds(bounds.left + i2, bounds.top, (bounds.left + i2) + third, bounds.bottom);
    }

    public final void setFirstWidth(int width) {
        this.firstWidth = width;
    }

    public final void setSecondWidth(int width) {
        this.secondWidth = width;
    }

    /**
     * Alpha is ignored, so each part keeps its own alpha.
     */
    public final void setAlpha(int i) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.firstDrawable.setColorFilter(colorFilter);
        this.secondDrawable.setColorFilter(colorFilter);
        this.thirdDrawable.setColorFilter(colorFilter);
    }

    @Override
    public final void setColorFilter(int color, @NonNull PorterDuff.Mode mode) {
        this.firstDrawable.setColorFilter(color, mode);
        this.secondDrawable.setColorFilter(color, mode);
        this.thirdDrawable.setColorFilter(color, mode);
    }

    /**
     * Returns only the first part's opacity, whatever the other two report.
     */
    public final int getOpacity() {
        return this.firstDrawable.getOpacity();
    }
}
