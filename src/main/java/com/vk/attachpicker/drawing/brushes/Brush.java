/*
 * Abstract base for drawing brushes: a shared size multiplier, fixed per-brush flags and alpha,
 * and two drawing entry points, one stamping at a point and one stroking a path.
 */
package com.vk.attachpicker.drawing.brushes;

import android.graphics.Canvas;
import android.graphics.Path;

abstract public class Brush {
    /**
     * Multiplier that starts at 1.0; subclasses override setSize, call this first, then push the
     * new value into their paint stroke widths.
     */
    private float size = 1.0f;

    abstract public boolean isEraser();
    abstract public boolean isFilled();
    abstract public float getOffset();

    /**
     * 0..255
     *
     * @return alpha value
     */
    abstract public int getAlpha();

    abstract public Brush copy();

    public void setSize(float size) {
        this.size = size;
    }
    public final float getSize() {
        return size;
    }

    /**
     * @return width scaled by the current size
     */
    abstract public float getWidth();

    abstract public void setColor(int color);

    abstract public void drawAt(Canvas canvas, float x, float y);
    abstract public void drawPath(Canvas canvas, Path path);
}
