/*
 * Holds a transform matrix together with the scalar values that built it: scale, free rotation,
 * quarter-turn degrees, summed translation and aspect. Callers can read these without decomposing
 * the matrix. setup rebuilds a fitted base pose. translate, scale and rotate post-concatenate onto
 * the matrix and update the matching scalar. copyFrom, equals and copyMatrixTo read that shared
 * matrix.
 */
package com.vk.crop;

import android.graphics.Matrix;

public final class TransformState {
    private final float viewWidth;
    private final float viewHeight;
    private float aspect;
    /**
     * One static instance, used only by resetToCrop and shared by every TransformState.
     */
    private final static CropBounds defaultBounds = new CropBounds();
    private final Matrix matrix = new Matrix();
    private float baseScale = 1;
    private float scale = 1;
    private float rotation = 0;
    private float rotationDegrees = 0;
    private float translateX = 0;
    private float translateY = 0;

    public TransformState(float viewWidth, float viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.aspect = viewWidth / viewHeight;
    }

    /**
     * Builds a crop area MAX_SIZE wide, with its height taken from the current aspect, and resets
     * to the fitted pose with no rotation.
     */
    public final void resetToCrop() {
        setup(CropUtils.createCropInfo((int) (CropConstants.MAX_SIZE), (int) (CropConstants.MAX_SIZE / aspect)), defaultBounds, 0);
    }

    /**
     * Steps in order: centre the image on the crop centre, scale it to the minimum covering size,
     * then rotate it by degrees about that centre. rotation is reset to 0, so it tracks only free
     * rotation on top of the quarter turn. Odd quarter turns swap the aspect.
     */
    public final void setup(CropGeometry cropInfo, CropBounds bounds, final int degrees) {
        matrix.reset();
        this.rotationDegrees = degrees;
        this.rotation = 0;
        this.translateX = 0;
        this.translateY = 0;

        this.matrix.postTranslate(cropInfo.getCenterX() - viewWidth / 2, cropInfo.getCenterY() - viewHeight / 2);
        this.scale = bounds.fitScale(0, viewWidth, viewHeight, (degrees % 180) != 0, cropInfo.getCropWidth(), cropInfo.getCropHeight());
        this.baseScale = this.scale;
        matrix.postScale(scale, scale, cropInfo.getCenterX(), cropInfo.getCenterY());
        this.matrix.postRotate(rotationDegrees, cropInfo.getCenterX(), cropInfo.getCenterY());
        if (degrees % 180 == 0) {
            aspect = viewWidth / viewHeight;
        } else {
            aspect = viewHeight / viewWidth;
        }
    }

    public final void setAspect(final float aspect) {
        this.aspect = aspect;
    }

    public final void translate(final float dx, final float dy) {
        this.matrix.postTranslate(dx, dy);
        this.translateX += dx;
        this.translateY += dy;
    }

    public final void scale(final float scale, final float cx, final float cy) {
        this.matrix.postScale(scale, scale, cx, cy);
        // Only the factor is recorded. The shift caused by scaling about a pivot is not added to
        // translateX or translateY.
        this.scale *= scale;
    }

    public final void rotate(final float angle, final float x, final float y) {
        this.matrix.postRotate(angle, x, y);
        this.rotation += angle;
    }

    public final void copyMatrixTo(final Matrix m) {
        m.set(matrix);
    }

    public final Matrix copyMatrix() {
        final Matrix m = new Matrix();
        copyMatrixTo(m);
        return m;
    }

    public final boolean isCentered() {
        // Counts only explicit translate calls, and their sum must be exactly zero. Scaling or
        // rotating about a pivot leaves the state still centred.
        return translateX == 0 && translateY == 0;
    }

    public final boolean isIdentity() {
        return rotation == 0 && translateX == 0 && translateY == 0 && rotationDegrees == 0 &&
                scale == this.baseScale && Math.abs(this.viewWidth / this.viewHeight - aspect) < 0.001f;
    }

    public final void copyFrom(final TransformState from) {
        baseScale = from.baseScale;
        scale = from.scale;
        rotation = from.rotation;
        rotationDegrees = from.rotationDegrees;
        matrix.set(from.matrix);
        translateX = from.translateX;
        translateY = from.translateY;
        aspect = from.aspect;
    }

    public final float getScale() {
        return scale;
    }

    public final float getMaxScale() {
        // Zoom is capped at five times the fitted base scale.
        return baseScale * 5f;
    }

    public final float getRotation() {
        return rotation;
    }

    public final float getRotationDegrees() {
        return rotationDegrees;
    }

    public final float getWidth() {
        return viewWidth;
    }

    public final float getHeight() {
        return viewHeight;
    }

    public final float getAspectRatio() {
        return viewWidth / viewHeight;
    }

    public final float getAspect() {
        return aspect;
    }


    public final float toCropSpace(final float v) {
        // Divides by the aspect. For example, 300 with aspect 1.5 gives 200.
        return v / aspect;
    }


    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TransformState that = (TransformState) o;

        // Only aspect and matrix take part. scale, rotation and translation totals are ignored,
        // and hashCode uses the same two fields.
        if (Float.compare(that.aspect, aspect) != 0) {
            return false;
        }
        if (matrix != null) {
            return matrix.equals(that.matrix);
        }
        return that.matrix == null;

    }

    @Override
    public final int hashCode() {
        int result = aspect != 0 ? Float.floatToIntBits(aspect) : 0;
        result = 31 * result + (matrix != null ? matrix.hashCode() : 0);
        return result;
    }
}
