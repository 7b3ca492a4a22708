/*
 * Fills an oval spanning its bounds in one colour, which is a circle when the bounds are square.
 * The setters only record the new colour or alpha and mark it dirty; draw blends them into the
 * paint once, then reuses that paint until the next change.
 */
package com.vk.im.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public final class CircleDrawable extends Drawable {

    private int alpha = 255;
    private final Paint paint;
    private final RectF bounds;
    /**
     * Set by setColor and setAlpha so that draw recomputes the paint colour lazily instead of on
     * every frame.
     */
    private boolean colorDirty;
    private int color;

    public CircleDrawable() {
        this(-16777216);
    }

    public CircleDrawable(int color) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        bounds = new RectF();
        colorDirty = true;
        this.color = color;
        this.colorDirty = true;
        invalidateSelf();
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
        this.colorDirty = true;
        invalidateSelf();
    }

    public final void setColor(int color) {
        this.color = color;
        this.colorDirty = true;
        invalidateSelf();
    }

    public final void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    public final int getOpacity() {
        return -3;
    }

    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Copied here because draw uses this RectF rather than reading getBounds on each frame.
        this.bounds.set(bounds);
    }

    public final void draw(@NonNull Canvas canvas) {
        if (colorDirty) {
            // Scales the colour's own alpha by the drawable alpha: a colour alpha of 200 with
            // setAlpha(128) gives (int)(200 * 0.502) = 100.
            int colorWithAlpha = Color.argb(
                    (int) (Color.alpha(color) * (this.alpha / 255.0F)),
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)
            );
            paint.setColor(colorWithAlpha);
            colorDirty = false;
        }
        canvas.drawOval(this.bounds, paint);
    }
}
