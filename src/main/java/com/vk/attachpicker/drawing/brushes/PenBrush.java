/*
 * Plain pen that strokes paths with an anti-aliased, round-joined, round-capped paint in the
 * chosen color. Its stroke width is a density-scaled base times the shared size.
 */
package com.vk.attachpicker.drawing.brushes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.vk.core.util.Screen;

final public class PenBrush extends Brush {
    private final Paint paint;
    private final float baseWidth;

    public PenBrush() {
        baseWidth = Screen.dp(8);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setSize(1.0f);
    }

    @Override
    public int getAlpha() {
        return 255;
    }

    @Override
    public void setSize(float size) {
        super.setSize(size);
        // Keeps the paint's stroke width equal to getWidth, e.g. size 0.5 halves the base width.
        paint.setStrokeWidth(baseWidth * size);
    }

    @Override
    public float getWidth() {
        return baseWidth * getSize();
    }

    @Override
    public float getOffset() {
        return 0;
    }

    @Override
    public boolean isEraser() {
        return false;
    }

    @Override
    public boolean isFilled() {
        return false;
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public Brush copy() {
        PenBrush brush = new PenBrush();
        // Color and style come from this paint, then setSize reapplies the width for the copied
        // size.
        brush.paint.set(paint);
        brush.setSize(getSize());
        return brush;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {

    }

    @Override
    public void drawPath(Canvas canvas, Path path) {
        // The path is stroked exactly as given, so its shape comes entirely from the caller.
        canvas.drawPath(path, paint);
    }
}
