/*
 * Drives an ImageView's image matrix for a crop screen. Touch callbacks and zoomTo change a
 * TransformState, and applyMatrix pushes that state's matrix to the view. When a touch ends,
 * fitImage gets the minimum covering scale from CropBounds.fitScale. It then asks
 * CropOffsetCalculator for a shift that brings the crop rectangle back inside the transformed
 * image. The correction is applied at once, or frame by frame through a FitAnimation posted to the
 * view. The view is held weakly, so applyMatrix, cancelAnimation and fitImage skip their view work
 * when it has been collected.
 */
package com.vk.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.vk.core.util.PolygonUtils;
import com.vk.crop.widget.AdjusterView;

import java.lang.ref.WeakReference;

public final class CropMatrixController implements TouchHandler.CropListener, AdjusterView.AdjusterListener {
    private final CropBounds bounds = new CropBounds();
    private final CropOffsetCalculator offsetCalculator = new CropOffsetCalculator();
    private final Matrix matrix = new Matrix();
    private final Matrix tempMatrix = new Matrix();
    /**
     * Four x,y pairs in the layout Matrix.mapPoints expects.
     */
    private final float[] tempCoords = new float[8];
    private final PointF[] cropCorners = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
    /**
     * fitsCrop fills this array, and fitImage then hands it to computeOffset, which rotates the
     * points in place. Each loop pass in fitImage calls fitsCrop again, which refills the array
     * before it is read.
     */
    private final PointF[] imageCorners = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
    private final CropGeometry cropInfo;
    private final WeakReference<ImageView> viewRef;
    private final TransformState state;
    private volatile boolean locked;
    private FitAnimation fitAnimation;

    /**
     * The view's image matrix is used only with ScaleType.MATRIX, so it is set here, before any
     * applyMatrix call.
     */
    public CropMatrixController(final ImageView iv, final CropGeometry cropInfo, float imageW, float imageH) {
        this.cropInfo = cropInfo;
        this.state = new TransformState(imageW, imageH);
        viewRef = new WeakReference<>(iv);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
    }

    public final void applyMatrix() {
        state.copyMatrixTo(matrix);
        final View v = viewRef.get();
        if (v != null) {
            ((ImageView) v).setImageMatrix(matrix);
        }
    }

    public final TransformState getState() {
        return state;
    }

    public final void lock() {
        locked = true;
    }

    public final void unlock() {
        locked = false;
    }

    /**
     * Resets the state to the fitted base pose for a quarter-turn angle, which drops any free
     * rotation, pan and zoom.
     */
    public final void rotate(final int degrees) {
        state.setup(cropInfo, bounds, degrees);
        applyMatrix();
    }

    /**
     * The view may still hold the posted runnable, so removing it stops an animation that has not
     * started yet. cancel() stops one that is already running.
     */
    public final void cancelAnimation() {
        if (fitAnimation != null) {
            final View v = viewRef.get();
            if (v != null) {
                v.removeCallbacks(fitAnimation);
            }
            fitAnimation.cancel();
            fitAnimation = null;
            unlock();
        }
    }

    @Override
    public final void onScale(float factor, float cx, float cy) {
        state.scale(factor, cx, cy);
        applyMatrix();
    }

    @Override
    public final boolean onScroll(float distanceX, float distanceY) {
        // With scale 1 this tests the current transform as is. Drag distances are damped only
        // while the crop is not covered.
        if (!fitsCrop(1)) {
            distanceX = dampen(distanceX, cropInfo.getCropWidth());
            distanceY = dampen(distanceY, cropInfo.getCropHeight());
        }
        state.translate(distanceX, distanceY);
        applyMatrix();
        return true;
    }

    // Slows down dragging while the image does not cover the crop area
    private static float dampen(final float distance, final float size) {
        final float damp = 0.43f;
        // Grows like 0.43·|d| for small drags and approaches size for large ones. For example, d =
        // 100 and size = 1000 give 43000 / 1043 ≈ 41.2. The sign of distance is kept.
        final float damped = Math.abs(distance) * damp * size / (size + damp * Math.abs(distance));
        return (distance < 0) ? -damped : damped;
    }

    @Override
    public final void onTouchDown() {
        cancelAnimation();
    }

    @Override
    public final void onTouchUp() {
        fitImage(true);
    }

    @Override
    public final void zoomTo(float angle) {
        // Treats angle as an absolute free rotation and rotates by the difference about the crop
        // centre. The fill scale at the old angle is computed first, to tell whether the image was
        // sitting exactly at its minimum.
        float startAngle = state.getRotation();
        float startStaticScale = bounds.fitScale(startAngle, state.getWidth(), state.getHeight(),
                (state.getRotationDegrees() % 180) != 0, cropInfo.getCropWidth(), cropInfo.getCropHeight());
        float startScale = state.getScale();
        state.rotate(angle - startAngle, cropInfo.getCenterX(), cropInfo.getCenterY());
        float scale = bounds.fitScale(angle, state.getWidth(), state.getHeight(),
                (state.getRotationDegrees() % 180) != 0, cropInfo.getCropWidth(), cropInfo.getCropHeight());
        // Rescales to the new fill when the new angle needs more zoom. It also rescales, possibly
        // shrinking, when the old scale exactly equalled the old fill, so an unzoomed image
        // follows the rotation.
        if (scale > state.getScale() || startStaticScale == startScale) {
            scale /= state.getScale();
            state.scale(scale, cropInfo.getCenterX(), cropInfo.getCenterY());
        }
        fitImage(false);
    }

    /**
     * Maps the image's four corners through the current matrix, plus an extra scale about the crop
     * centre, into imageCorners. It reports whether they enclose all four crop corners. A zero
     * aspect ratio (zero width) always returns false.
     */
    private boolean fitsCrop(float scale) {
        if (state.getAspectRatio() == 0) {
            return false;
        }

        tempCoords[0] = 0;
        tempCoords[1] = 0;
        tempCoords[2] = state.getWidth();
        tempCoords[3] = 0;
        tempCoords[4] = state.getWidth();
        tempCoords[5] = state.getHeight();
        tempCoords[6] = 0;
        tempCoords[7] = state.getHeight();
        state.copyMatrixTo(tempMatrix);
        tempMatrix.postScale(scale, scale, cropInfo.getCenterX(), cropInfo.getCenterY());
        tempMatrix.mapPoints(tempCoords);

        imageCorners[0].x = tempCoords[0];
        imageCorners[0].y = tempCoords[1];
        imageCorners[1].x = tempCoords[2];
        imageCorners[1].y = tempCoords[3];
        imageCorners[2].x = tempCoords[4];
        imageCorners[2].y = tempCoords[5];
        imageCorners[3].x = tempCoords[6];
        imageCorners[3].y = tempCoords[7];

        final float left = cropInfo.getX0();
        final float right = cropInfo.getX1();
        final float top = cropInfo.getY0();
        final float bottom = cropInfo.getY1();
        cropCorners[0].set(left, top);
        cropCorners[1].set(right, top);
        cropCorners[2].set(right, bottom);
        cropCorners[3].set(left, bottom);

        return PolygonUtils.containsAll(imageCorners, cropCorners);
    }

    public final RectF getCropRect() {
        return new RectF(cropInfo.getX0(), cropInfo.getY0(), cropInfo.getX1(), cropInfo.getY1());
    }

    public final RectF getImageRect() {
        // Only corners 0 and 2 are used, so the rectangle matches the image exactly only when it
        // is not rotated.
        float[] arr = new float[] { 0, 0, state.getWidth(), 0, state.getWidth(), state.getHeight(), 0, state.getHeight() };
        state.copyMatrixTo(tempMatrix);
        tempMatrix.mapPoints(arr);
        return new RectF(arr[0], arr[1], arr[4], arr[5]);
    }

    public final void fitImage(boolean animated) {
        View v = viewRef.get();
        if (v == null) {
            return;
        }

        // The state's aspect is set to the crop's ratio before measuring.
        state.setAspect(cropInfo.getCropAspectRatio());
        float fill = bounds.fitScale(state.getRotation(), state.getWidth(), state.getHeight(),
                (state.getRotationDegrees() % 180) != 0, cropInfo.getCropWidth(), cropInfo.getCropHeight());

        float scale = 1, dx = 0, dy = 0;

        // Only one correction is chosen. The maximum is 5 × baseScale. For example, with fill 1.5
        // and a moved image at scale 1.2, the factor is 1.5 / 1.2 = 1.25.
        if (state.isCentered()) {
            // not moved: scale it to the size that fills the crop
            scale = fill / state.getScale();
        } else if (state.getScale() < fill) {
            // scale it up if it doesn't fit crop
            scale = fill / state.getScale();
        } else if (state.getScale() > state.getMaxScale()) {
            // scale it down if it is zoomed in beyond the maximum
            scale = state.getMaxScale() / state.getScale();
        }

        // When the scaled image still misses the crop and no usable shift exists, the scale grows
        // by 1% and the test repeats. The loop ends once the crop is covered or computeOffset
        // returns a nonzero shift.
        while (!fitsCrop(scale) && Math.abs(dx) < 0.001f && Math.abs(dy) < 0.001f) {
            PointF offset = offsetCalculator.computeOffset(imageCorners, cropInfo.getCropWidth(), cropInfo.getCropHeight(),
                    cropInfo.getX0(), cropInfo.getY0(), state.getRotation());
            dx = offset.x;
            dy = offset.y;
            if (Math.abs(dx) < 0.001f && Math.abs(dy) < 0.001f) {
                scale *= 1.01f;
            }
        }

        // The offset says how far the crop would move, so the image moves the opposite way. The
        // animated path returns early because each animation frame calls applyMatrix itself.
        if (scale != 1 || dx != 0 || dy != 0) {
            if (animated) {
                fitAnimation = new FitAnimation(scale, -dx, -dy);
                v.post(fitAnimation);
                return;
            } else {
                state.scale(scale, cropInfo.getCenterX(), cropInfo.getCenterY());
                state.translate(-dx, -dy);
            }
        }

        applyMatrix();
    }

    /**
     * A Runnable posted to the view. run() starts a 600 ms decelerating 0→1 animation, and each
     * frame applies only the increment since the last frame, so the totals reach the requested
     * scale and shift.
     */
    private final class FitAnimation implements Runnable {
        private final ValueAnimator animator;
        private final float targetWidth;
        private float scaleDelta = 1.0f;
        private float translateX = 0.0f;
        private float translateY = 0.0f;

        public FitAnimation(final float targetScale, final float translateX, final float translateY) {
            // The absolute scale the state should reach when the animation ends.
            targetWidth = CropMatrixController.this.state.getScale() * targetScale;
            animator = ObjectAnimator.ofFloat(new float[] {0, 1});
            animator.setDuration(600);
            animator.setInterpolator(new DecelerateInterpolator(3));

            // Locks at construction. The cancel callback forwards to the end callback, so both
            // ways of finishing unlock.
            lock();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    unlock();
                }

                @Override
                public void onAnimationCancel(final Animator animation) {
                    onAnimationEnd(animation);
                }
            });

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    if (state == null) {
                        return;
                    }

                    float value = (Float) animation.getAnimatedValue();
                    // b is first the total factor wanted at this point, then divided by what has
                    // already been applied. For example, with targetScale 2 at value 0.5 the total
                    // is 1.5; if 1.2 was applied, b = 1.25 and scaleDelta becomes 1.5.
                    float b = 1 + (targetScale - 1) * value;
                    b /= scaleDelta;
                    scaleDelta *= b;
                    state.scale(b, cropInfo.getCenterX(), cropInfo.getCenterY());
                    // translateX and translateY here are the constructor parameters, meaning the
                    // full shift. FitAnimation.this fields hold the part already applied. Each
                    // frame's step is multiplied by current scale / final scale.
                    float f2 = value * translateX;
                    float f3 = value * translateY;
                    float dx = f2 - FitAnimation.this.translateX;
                    float dy = f3- FitAnimation.this.translateY;
                    float w = state.getScale();
                    dx = dx * w / targetWidth;
                    dy = dy * w / targetWidth;
                    state.translate(dx, dy);
                    FitAnimation.this.translateX = f2;
                    FitAnimation.this.translateY = f3;
                    applyMatrix();
                }
            });
        }

        public final void cancel() {
            if (animator != null) {
                animator.cancel();
            }
        }

        @Override
        public final void run() {
            if (animator != null) {
                animator.start();
            }
        }
    }
}
