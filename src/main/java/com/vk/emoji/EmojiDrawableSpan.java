package com.vk.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Draws a drawable in place of text, sized by the drawable's current bounds.
 */
class EmojiDrawableSpan extends ReplacementSpan {
    private final Drawable drawable;
    private final int verticalAlignment;
    private int width;
    private int height;
    private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    private Rect bounds;

    public EmojiDrawableSpan( Drawable drawable, int i) {
        this.drawable = drawable;
        this.verticalAlignment = i;
        updateBounds();
    }

    @Override
    public int getSize( Paint paint,  CharSequence charSequence, int i, int i2,  Paint.FontMetricsInt fontMetricsInt) {
        // Bounds are re-read on each call, so later changes to the drawable's bounds change the
        // span size.
        updateBounds();
        if (fontMetricsInt == null) {
            return this.width;
        }
        int alignment = this.verticalAlignment;
        int i3 = this.height;
        // All-zero metrics get a box from the drawable alone, 75% above the baseline; e.g. height
        // 40 gives ascent -30 and descent 10.
        boolean z = fontMetricsInt.descent == 0 && fontMetricsInt.top == 0 && fontMetricsInt.ascent == 0 && fontMetricsInt.bottom == 0;
        int i4;
        if (z) {
            i4 = (int) (((float) i3) * -0.75f);
            fontMetricsInt.ascent = i4;
            fontMetricsInt.top = i4;
            fontMetricsInt.descent = i4 + i3;
            fontMetricsInt.bottom = i4 + i3;
        } else {
            i4 = getDrawableTop(fontMetricsInt, alignment, i3);
            int i5 = i4 + i3;
            // Otherwise the line metrics only grow to make room for the drawable and never shrink.
            if (i4 < fontMetricsInt.ascent) {
                fontMetricsInt.ascent = i4;
            }
            if (i4 < fontMetricsInt.top) {
                fontMetricsInt.top = i4;
            }
            if (i5 > fontMetricsInt.descent) {
                fontMetricsInt.descent = i5;
            }
            if (i5 > fontMetricsInt.bottom) {
                fontMetricsInt.bottom = i5;
            }
        }
        return this.width;
    }

    @Override
    public void draw( Canvas canvas,  CharSequence charSequence, int i, int i2, float f, int i3, int i4, int i5,  Paint paint) {
        paint.getFontMetricsInt(this.fontMetrics);
        // i4 is the baseline y, so the top offset is measured from it. The canvas is translated
        // back afterwards so later drawing is not shifted.
        int a = i4 + getDrawableTop(this.fontMetrics, this.verticalAlignment, this.height);
        canvas.translate(f, (float) a);
        this.drawable.draw(canvas);
        canvas.translate(-f, (float) (-a));
    }

    private void updateBounds() {
        this.bounds = this.drawable.getBounds();
        this.width = this.bounds.width();
        this.height = this.bounds.height();
    }

    // 0 aligns the drawable to the bottom, 2 centers it, anything else puts it on the baseline
    private static int getDrawableTop( Paint.FontMetricsInt fontMetricsInt, int i, int i2) {
        switch (i) {
            case 0:
                return fontMetricsInt.descent - i2;
            case 2:
                // e.g. ascent -30, descent 10, height 20: (40 - 20) / 2 - 30 = -20.
                return ((fontMetricsInt.descent - fontMetricsInt.ascent) - i2) / 2 + fontMetricsInt.ascent;
            default:
                return -i2;
        }
    }
}
