/*
 * Eraser that strokes paths with an anti-aliased, round-capped paint in CLEAR mode, turning every
 * covered pixel of the target canvas transparent. Its stroke width is a density-scaled base times
 * the shared size.
 */
package com.vk.attachpicker.drawing.brushes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.vk.core.util.Screen;

final public class EraserBrush extends Brush {
    private final Paint paint;
    private final float baseWidth;

    public EraserBrush() {
        baseWidth = Screen.dp(8);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR writes transparent pixels wherever the stroke lands, so the paint color has no
        // effect and setColor has nothing to set.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setARGB(0x00, 0x00, 0x00, 0x00);
        setSize(1.0f);
    }

    @Override
    public void setSize(float size) {
        super.setSize(size);
        // Keeps the stroke width equal to getWidth, e.g. size 2 doubles the base width.
        paint.setStrokeWidth(baseWidth * size);
    }

    @Override
    public int getAlpha() {
        return 255;
    }

    @Override
    public boolean isEraser() {
        return true;
    }

    @Override
    public float getOffset() {
        return 0;
    }

    @Override
    public boolean isFilled() {
        return false;
    }

    @Override
    public float getWidth() {
        return baseWidth * getSize();
    }

    @Override
    public void setColor(int color) {

    }

    @Override
    public Brush copy() {
        EraserBrush brush = new EraserBrush();
        // Takes over every paint setting, transfer mode included; setSize then recomputes the
        // stroke width for the same size.
        brush.paint.set(paint);
        brush.setSize(getSize());
        return brush;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {

    }

    @Override
    public void drawPath(Canvas canvas, Path path) {
        canvas.drawPath(path, paint);
    }
}
