/*
 * A Drawable that fills its bounds with one solid colour, leaving a strip of insetLeft pixels
 * empty on the left.
 */
package sova.x.ui.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class InsetColorDrawable extends Drawable {
    public InsetColorDrawable(int insetLeft, int color) {
        this.insetLeft = insetLeft;
        this.color = color;
        paint = new Paint();
        paint.setColor(color);
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        // With bounds 0..100 and insetLeft 16, the filled rect spans 16..100 horizontally and the
        // full height.
        this.bounds.set(bounds.left + insetLeft, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }

    /**
     * UNKNOWN is reported because the alpha set through setAlpha can change the opacity.
     */
    @Override
    public final int getOpacity() { return PixelFormat.UNKNOWN; }

    @Override
    public final void setAlpha(int alpha) { paint.setAlpha(alpha);}

    @Override
    public final void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter);}

    /**
     * Stored as given; the paint receives its own copy in the constructor.
     */
    final int color;
    final int insetLeft;
    Paint paint;
    Rect bounds = new Rect();

}
