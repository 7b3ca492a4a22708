/*
 * Marker that stamps a filled rounded bar at a point instead of stroking paths. The bar is tilted
 * 60 degrees, and size scales both of its dimensions. Its color comes from setColor, and getWidth
 * reports the scaled bar length.
 */
package com.vk.attachpicker.drawing.brushes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.vk.core.util.Screen;

final public class MarkerBrush extends Brush {
    private final Paint paint;
    private final float offset;
    private final float thickness;
    private final float length;
    /**
     * Scratch rectangle that every drawAt call overwrites.
     */
    private final RectF rect;

    public MarkerBrush() {
        offset = 3.0f;
        thickness = Screen.dp(3);
        length = Screen.dp(16);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF();
    }

    @Override
    public int getAlpha() {
        return 200;
    }

    @Override
    public float getWidth() {
        return length * getSize();
    }

    @Override
    public float getOffset() {
        return offset;
    }

    @Override
    public boolean isEraser() {
        return false;
    }

    @Override
    public boolean isFilled() {
        return true;
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public Brush copy() {
        MarkerBrush brush = new MarkerBrush();
        brush.paint.set(paint);
        brush.rect.set(rect);
        brush.setSize(getSize());
        return brush;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        // Half extents of the bar: at size 2 the rectangle spans twice thickness across and twice
        // length along, centered on (x, y).
        float width = (thickness / 2.0f) * getSize();
        float height = (length / 2.0f) * getSize();
        rect.left = x - width;
        rect.top = y - height;
        rect.right = x + width;
        rect.bottom = y + height;
        canvas.save();
        // Rotation pivots on the stamp point and is undone by restore, so later draws on the
        // canvas are not tilted.
        canvas.rotate(-60, x, y);
        // A corner radius equal to the half thickness turns the short ends into semicircles.
        canvas.drawRoundRect(rect, width, width, paint);
        canvas.restore();
    }

    @Override
    public void drawPath(Canvas canvas, Path path) {

    }
}
