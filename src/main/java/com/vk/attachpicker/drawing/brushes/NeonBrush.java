/*
 * Neon brush that draws each path twice: first a wider blurred glow stroke, then a narrower core
 * stroke over it. setSize resizes both paints together. setColor derives the core and glow colors
 * from one input color.
 */
package com.vk.attachpicker.drawing.brushes;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.vk.core.util.Screen;

final public class NeonBrush extends Brush {
    private final Paint paint;
    private final Paint glowPaint;
    private final float baseWidth;

    public NeonBrush() {
        baseWidth = Screen.dp(8);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
        setSize(1.0f);
    }

    @Override
    public void setSize(float size) {
        super.setSize(size);
        paint.setStrokeWidth(baseWidth * size);
        // Glow is 1.4 times the core width plus a fixed 6, blurred with radius 13 per unit of
        // size; each size change builds a new mask filter.
        glowPaint.setStrokeWidth(6.0f + baseWidth * 1.4f * size);
        glowPaint.setMaskFilter(new BlurMaskFilter(13 * size, BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    public int getAlpha() {
        return 255;
    }

    @Override
    public boolean isEraser() {
        return false;
    }

    @Override
    public float getWidth() {
        // Reports the full visible extent, glow stroke plus one blur radius on each side: with
        // baseWidth 8 at size 1, 11.2 + 6 + 26 = 43.2.
        return baseWidth * 1.4f * getSize() + 6.0f + 13 * 2 * getSize();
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
    public void setColor(int color) {
        // a black stroke keeps its black core and gets a light glow
        if (color == -0x1000000) {
            paint.setColor(Color.BLACK);
            glowPaint.setColor(-3377951);
        } else {
            paint.setColor(Color.WHITE);
            glowPaint.setColor(color);
        }
    }

    @Override
    public Brush copy() {
        NeonBrush brush = new NeonBrush();
        brush.paint.set(paint);
        brush.glowPaint.set(glowPaint);
        brush.setSize(getSize());
        return brush;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {

    }

    @Override
    public void drawPath(Canvas canvas, Path path) {
        // The glow is drawn first so the core stroke sits on top of it.
        canvas.drawPath(path, glowPaint);
        canvas.drawPath(path, paint);
    }
}
