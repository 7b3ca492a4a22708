/*
 * Paints a filled circle in the drawable's current color, centred at half the canvas width, with
 * an optional thin stroke ring just inside its edge. The constructor builds the paints once. draw
 * reloads the stroke width and fill color on every call, and setColor asks for a redraw.
 */
package sova.x.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

import com.common.graphics.paint.PaintBuilder;

import sova.x.Density;

public final class CircleDrawable extends ColorDrawable {
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint shadowPaint;
    private float strokeWidth;

    private boolean borderVisible;

    private final int inset;

    public CircleDrawable(int fillColor) {
        this(fillColor, 0);
    }

    public CircleDrawable(int fillColor, int inset) {
        super(fillColor);

        this.borderVisible = true;

        this.strokePaint = PaintBuilder.create()
                .style(Paint.Style.STROKE)
                .strokeWidth(strokeWidth)
                .color(0x30000000)
                .build();
        this.fillPaint = PaintBuilder.create()
                .style(Paint.Style.FILL)
                .color(Color.TRANSPARENT)
                .build();
        this.shadowPaint = PaintBuilder.create()
                .shadow(PaintBuilder.createShadow(16))
                .build();

        this.inset = inset;
    }

    /**
     * Both centre coordinates use half the width, so the canvas is treated as square. With width
     * 48 and inset 4, the fill radius is 20. If the stroke is 1px, the ring's radius is 19.5,
     * which keeps the whole ring inside the fill.
     */
    public final void draw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        float cx = canvas.getWidth() / 2.0f;
        strokeWidth = Density.dpToPx(0.5f);
        strokePaint.setStrokeWidth(strokeWidth);

        fillPaint.setColor(this.getColor());

        canvas.drawCircle(cx, cx, cx - inset, fillPaint);
        if (borderVisible) {
            canvas.drawCircle(cx, cx, cx - inset - strokeWidth / 2.0f, strokePaint);
        }
    }

    @Override
    public final void setColor(int argb) {
        super.setColor(argb);
        invalidateSelf();
    }

    /**
     * Only draw reads this flag, so the change shows on the next redraw.
     */
    public final void setBorderVisible(boolean show) {
        borderVisible = show;
    }
}
