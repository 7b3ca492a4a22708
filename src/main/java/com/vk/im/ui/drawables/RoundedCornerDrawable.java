/*
 * Fills its bounds with one colour and rounds a chosen set of corners with a shared radius. A
 * four-bit mask selects the corners: with all bits set one rounded rectangle is drawn, and with
 * none a plain rectangle. Otherwise the bounds are split into quadrants, each drawn square or
 * clipped from the full rounded rectangle. Colour and alpha changes are folded into the paint
 * lazily on the next draw.
 */
package com.vk.im.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class RoundedCornerDrawable extends Drawable {
    /**
     * Bit 1 rounds the top left, 2 the top right, 4 the bottom left and 8 the bottom right, as
     * tested in draw; 15 rounds all four, and the mask is forced to 0 whenever the radius is 0.
     */
    private int cornerMask;
    private int color;
    public int getOpacity() {
        return -3;
    }

    private int alpha;
    private int radius;
    private final Paint paint;
    private final RectF bounds;
    private final RectF topLeftRect;
    private final RectF topRightRect;
    private final RectF bottomRightRect;
    private final RectF bottomLeftRect;
    private boolean colorDirty;

    public RoundedCornerDrawable() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        bounds = new RectF();
        topLeftRect = new RectF();
        topRightRect = new RectF();
        bottomRightRect = new RectF();
        bottomLeftRect = new RectF();
        colorDirty = true;
        setColor(Color.BLACK);
        setAlpha(255);
        setRadiusAndMask(0, 15);
    }

    public RoundedCornerDrawable(int color, int radius) {
        this();
        setColor(color);
        setRadiusAndMask(radius, 15);
    }

    public final void setColor(int color) {
        this.color = color;
        colorDirty = true;
        invalidateSelf();
    }

    public final int getRadius() {
        return radius;
    }

    public final void setRadius(int radius) {
        setRadiusAndMask(radius, 15);
    }

    public final void setRadiusAndMask(int radius, int roundedCornerMask) {
        this.radius = radius;
        cornerMask = radius != 0 ? roundedCornerMask : 0;
        invalidateSelf();
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        colorDirty = true;
        invalidateSelf();
    }

    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    public void draw(@NonNull Canvas canvas) {
        bounds.set(getBounds());
        // Empty or inverted bounds draw nothing.
        if (bounds.right <= bounds.left || bounds.bottom <= bounds.top) {
            return;
        }
        if (colorDirty) {
            int colorWithAlpha = Color.argb((int)((float)Color.alpha(color) * ((float)alpha / 255F)), Color.red(color), Color.green(color), Color.blue(color));
            paint.setColor(colorWithAlpha);
            colorDirty = false;
        }

        // Clamps the radius to half the shorter side so the corners never overlap; bounds of 100
        // by 40 with radius 30 give 20.
        final float maxRadius = Math.min(radius, Math.min(bounds.width() / 2.0F, bounds.height() / 2.0F));

        if (cornerMask == 0) {
            canvas.drawRect(bounds, paint);
            return;
        }
        if (cornerMask == 15) {
            canvas.drawRoundRect(bounds, maxRadius, maxRadius, paint);
            return;
        }
        // Half sizes are truncated, so with odd sizes the right and bottom quadrants take the
        // extra pixel: a width of 101 makes the left quadrants 50 wide and the right ones 51.
        int hWidth = (int)(bounds.width() / 2.0F);
        int hHeight = (int)(bounds.height() / 2.0F);
        topLeftRect.left = bounds.left;
        topLeftRect.top = bounds.top;
        topLeftRect.right = topLeftRect.left + hWidth;
        topLeftRect.bottom = topLeftRect.top + hHeight;
        topRightRect.left = topLeftRect.right;
        topRightRect.top = bounds.top;
        topRightRect.right = bounds.right;
        topRightRect.bottom = topRightRect.top + hHeight;
        bottomLeftRect.left = bounds.left;
        bottomLeftRect.top = topLeftRect.bottom;
        bottomLeftRect.right = bottomLeftRect.left + hWidth;
        bottomLeftRect.bottom = bounds.bottom;
        bottomRightRect.left = bottomLeftRect.right;
        bottomRightRect.top = topRightRect.bottom;
        bottomRightRect.right = bounds.right;
        bottomRightRect.bottom = bounds.bottom;
        // A clear bit draws the quadrant as a plain rectangle, so that corner stays square.
        if((cornerMask & 1) == 0)
            canvas.drawRect(topLeftRect, paint);
        else {
            // Clipping to the quadrant and then drawing the whole rounded rectangle leaves only
            // this quadrant's corner rounded; save and restore drop the clip before the next
            // quadrant is drawn.
            canvas.save();
            canvas.clipRect(topLeftRect);
            canvas.drawRoundRect(bounds, maxRadius, maxRadius, paint);
            canvas.restore();
        }
        if((cornerMask & 2) == 0)
            canvas.drawRect(topRightRect, paint);
        else {
            canvas.save();
            canvas.clipRect(topRightRect);
            canvas.drawRoundRect(bounds, maxRadius, maxRadius, paint);
            canvas.restore();
        }
        if((cornerMask & 8) == 0)
            canvas.drawRect(bottomRightRect, paint);
        else {
            canvas.save();
            canvas.clipRect(bottomRightRect);
            canvas.drawRoundRect(bounds, maxRadius, maxRadius, paint);
            canvas.restore();
        }
        if((cornerMask & 4) == 0)
            canvas.drawRect(bottomLeftRect, paint);
        else {
            canvas.save();
            canvas.clipRect(bottomLeftRect);
            canvas.drawRoundRect(bounds, maxRadius, maxRadius, paint);
            canvas.restore();
        }
    }
}
