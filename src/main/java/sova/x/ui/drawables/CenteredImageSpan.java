/*
 * Shows a drawable inside text at its intrinsic size, centered vertically on the font rather than
 * sitting on the baseline. getSize reports the drawable's width without altering line height, and
 * draw shifts the canvas before drawing.
 */
package sova.x.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

public final class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Width is the right edge of the bounds the constructor set to the intrinsic size; copying
        // the paint's metrics keeps the image from changing line height.
        Rect r = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt paintMetrics = paint.getFontMetricsInt();
            fm.ascent = paintMetrics.ascent;
            fm.descent = paintMetrics.descent;
            fm.top = paintMetrics.top;
            fm.bottom = paintMetrics.bottom;
        }
        return r.right;
    }

    @Override
    public final void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        canvas.save();
        Drawable drawable = getDrawable();
        int drawableHeight = drawable.getIntrinsicHeight();
        int ascent = paint.getFontMetricsInt().ascent;
        int descent = paint.getFontMetricsInt().descent;
        int boundsBottom = drawable.getBounds().bottom;
        // Shift the drawable so it sits vertically centred against the text
        canvas.translate(x, bottom - boundsBottom + (ascent + (drawableHeight - descent)) / 2);
        drawable.draw(canvas);
        canvas.restore();
    }
}
