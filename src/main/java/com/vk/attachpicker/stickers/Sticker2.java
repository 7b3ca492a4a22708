package com.vk.attachpicker.stickers;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A sticker of the editor's sticker layer (StickersDrawingView): its own content, drawn at its
 * unscaled size (getTextWidth x getTextHeight), placed on the layer by a matrix that moves, turns
 * and scales it, with an alpha.
 */
public abstract class Sticker2 {
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private int alpha = 255;
    private boolean editing;

    /** Draws the content at its own size, in its own coordinates. */
    public abstract void draw(Canvas canvas);

    /** The content's width before the matrix. */
    public abstract float getTextWidth();

    /** The content's height before the matrix. */
    public abstract float getTextHeight();

    public float getCornerRadius() {
        return 0f;
    }

    /** Called on each frame of an animated sticker; a still one has nothing to advance. */
    public void onFrame(long timeMs) {
    }

    /** Ms between two frames of an animated sticker; 0 for a still one. */
    public int getFrameDurationMs() {
        return 0;
    }

    public final Matrix getMatrix() {
        return matrix;
    }

    public final void setMatrix(Matrix m) {
        matrix.set(m);
    }

    public final int getAlpha() {
        return alpha;
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** While its text is edited the sticker is not shown on the layer. */
    public final void setEditing(boolean editing) {
        this.editing = editing;
    }

    public final boolean isEditing() {
        return editing;
    }

    public final void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
    }

    /** Turns by degrees around (px, py) of the sticker's own coordinates. */
    public final void rotate(float degrees, float px, float py) {
        float[] p = {px, py};
        matrix.mapPoints(p);
        matrix.postRotate(degrees, p[0], p[1]);
    }

    /** Scales around (px, py) of the layer. */
    public final void scale(float factor, float px, float py) {
        matrix.postScale(factor, factor, px, py);
    }

    /** The current turn in degrees. */
    public final float getRotation() {
        matrix.getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    public final float getScale() {
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /** The centre of the sticker on the layer. */
    public final float[] getCenter() {
        float[] p = {getTextWidth() / 2f, getTextHeight() / 2f};
        matrix.mapPoints(p);
        return p;
    }

    /** (x, y) of the layer falls on the sticker. */
    public final boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        return new RectF(0, 0, getTextWidth(), getTextHeight()).contains(p[0], p[1]);
    }

    /** Draws the sticker where its matrix puts it. */
    public final void drawOn(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(matrix);
        draw(canvas);
        canvas.restoreToCount(save);
    }
}
