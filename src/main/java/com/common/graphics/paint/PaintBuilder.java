package com.common.graphics.paint;

import android.graphics.Paint;

/**
 * Builds an anti-aliased Paint one setting at a time.
 */
public final class PaintBuilder {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static PaintBuilder create() {
        return new PaintBuilder();
    }

    /** A soft black shadow right under the shape, blurred over the given radius in pixels. */
    public static Shadow createShadow(float radius) {
        return new Shadow(radius);
    }

    public PaintBuilder style(Paint.Style style) {
        paint.setStyle(style);
        return this;
    }

    public PaintBuilder strokeWidth(float width) {
        paint.setStrokeWidth(width);
        return this;
    }

    public PaintBuilder color(int color) {
        paint.setColor(color);
        return this;
    }

    public PaintBuilder shadow(Shadow shadow) {
        paint.setShadowLayer(shadow.radius, 0f, 0f, 0x40000000);
        return this;
    }

    public Paint build() {
        return paint;
    }

    public static final class Shadow {
        final float radius;

        Shadow(float radius) {
            this.radius = radius;
        }
    }
}
