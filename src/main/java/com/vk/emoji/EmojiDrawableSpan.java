/*
 * Draws an emoji Drawable inline in text as a replacement span, sized by the drawable's current
 * bounds. getSize reports the bounds width as the span's advance. It also widens the line's font
 * metrics so the drawable fits vertically. draw then places the drawable relative to the baseline
 * with the same top offset rule from getDrawableTop, selected by the alignment value. Bounds are
 * re-read on each getSize call, so they must be set on the drawable before layout, and later
 * changes apply at the next measure.
 */
package com.vk.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

class EmojiDrawableSpan extends ReplacementSpan {
    private final Drawable drawable;
    private final int verticalAlignment;
    private int width;
    private int height;
    private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    private Rect bounds;

    public EmojiDrawableSpan( Drawable drawable, int verticalAlignment) {
        this.drawable = drawable;
        this.verticalAlignment = verticalAlignment;
        updateBounds();
    }

    @Override
    public int getSize( Paint paint,  CharSequence charSequence, int start, int end,  Paint.FontMetricsInt fontMetricsInt) {
        // Refreshes width and height so that bounds changed since construction are measured at
        // their new size.
        updateBounds();
        // Without a metrics object only the width is needed.
        if (fontMetricsInt == null) {
            return this.width;
        }
        int alignment = this.verticalAlignment;
        int drawableHeight = this.height;
        // When all four metrics are zero the span defines them itself: with height 40, top is -30,
        // so ascent and top become -30 and descent and bottom become 10, putting three quarters of
        // the drawable above the baseline.
        boolean noMetrics = fontMetricsInt.descent == 0 && fontMetricsInt.top == 0 && fontMetricsInt.ascent == 0 && fontMetricsInt.bottom == 0;
        int top;
        if (noMetrics) {
            top = (int) (((float) drawableHeight) * -0.75f);
            fontMetricsInt.ascent = top;
            fontMetricsInt.top = top;
            fontMetricsInt.descent = top + drawableHeight;
            fontMetricsInt.bottom = top + drawableHeight;
        } else {
            // Metrics are only expanded, never shrunk; for example, baseline alignment with height
            // 40 against ascent -30 lowers ascent to -40.
            top = getDrawableTop(fontMetricsInt, alignment, drawableHeight);
            int bottom = top + drawableHeight;
            if (top < fontMetricsInt.ascent) {
                fontMetricsInt.ascent = top;
            }
            if (top < fontMetricsInt.top) {
                fontMetricsInt.top = top;
            }
            if (bottom > fontMetricsInt.descent) {
                fontMetricsInt.descent = bottom;
            }
            if (bottom > fontMetricsInt.bottom) {
                fontMetricsInt.bottom = bottom;
            }
        }
        return this.width;
    }

    @Override
    public void draw( Canvas canvas,  CharSequence charSequence, int start, int end, float x, int top, int y, int bottom,  Paint paint) {
        // Fills the reused metrics field with the paint's own font metrics, not the widened values
        // from getSize.
        paint.getFontMetricsInt(this.fontMetrics);
        // y is the baseline, so the top offset is measured from it. The canvas is translated
        // back afterwards so later drawing is not shifted.
        int drawableTop = y + getDrawableTop(this.fontMetrics, this.verticalAlignment, this.height);
        canvas.translate(x, (float) drawableTop);
        this.drawable.draw(canvas);
        canvas.translate(-x, (float) (-drawableTop));
    }

    private void updateBounds() {
        this.bounds = this.drawable.getBounds();
        this.width = this.bounds.width();
        this.height = this.bounds.height();
    }

    // 0 aligns the drawable to the bottom, 2 centers it, anything else puts it on the baseline
    private static int getDrawableTop( Paint.FontMetricsInt fontMetricsInt, int alignment, int drawableHeight) {
        switch (alignment) {
            case 0:
                // Bottom alignment puts the drawable's bottom edge on the descent line.
                return fontMetricsInt.descent - drawableHeight;
            case 2:
                // Centering between ascent and descent: with descent 10, ascent -30 and height 20,
                // (40 - 20) / 2 - 30 = -20, so the drawable spans -20 to 0 relative to the
                // baseline.
                return ((fontMetricsInt.descent - fontMetricsInt.ascent) - drawableHeight) / 2 + fontMetricsInt.ascent;
            default:
                // Baseline alignment puts the drawable's bottom edge on the baseline.
                return -drawableHeight;
        }
    }
}
