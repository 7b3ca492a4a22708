/*
 * Draws a ring-shaped progress indicator whose fill follows the drawable level, optionally over a
 * dark rounded background. onLevelChange records a new target, and draw eases displayedProgress
 * toward it over 300 ms, calling invalidateSelf each frame until it arrives. For a drawable built
 * with a checkmark, startCheckAnimation sets a flag that makes draw replace the ring with a 500 ms
 * animation: the ring closes inward to a disc, then a checkmark scales in. onBoundsChange builds
 * the checkmark path at a size matching the ring, so bounds must be set before that second phase
 * can draw it.
 */
package com.vk.core.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.vk.core.util.Screen;

public final class CircularProgressDrawable extends Drawable {
    private boolean showBackground = true;
    private boolean limitSize = true;
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator overshootInterpolator = new OvershootInterpolator();
    private Matrix transformMatrix = new Matrix();
    private RectF boundsF = new RectF();
    private Rect boundsRect = new Rect();
    private Path checkmarkPath;
    /**
     * Upper bound in dp on the ring diameter while limitSize is true; it is converted with
     * Screen.dp at each use.
     */
    private int maxSizeDp = 70;
    /**
     * Wall-clock time of the previous progress frame, used by draw to measure the delta between
     * frames.
     */
    private long lastFrameTime;
    /**
     * Milliseconds spent easing toward the current level; reset to 0 by onLevelChange and again
     * when the 300 ms ease completes.
     */
    private long elapsedTime;
    /**
     * Start point of the current ease, in the range 0 to 1. It is captured from displayedProgress
     * at each level change, so a new ease continues from where the ring is currently drawn.
     */
    private float previousProgress;
    private float displayedProgress;
    private int currentLevel;
    private boolean hasCheckmark;
    private boolean animating;
    /**
     * Wall-clock start of the check animation; draw divides the elapsed time by 500 to get the
     * animation phase.
     */
    private long animationStartTime;
    /**
     * Reused path with the EVEN_ODD fill rule, so two nested circles added to it draw as a ring.
     * It is only created when hasCheckmark is true.
     */
    private Path ringPath;
    private Paint backgroundPaint;
    private Paint trackPaint;
    private Paint progressPaint;
    private Paint checkPaint;
    private Paint clearPaint;

    @Override
    public final void setAlpha(int alpha) {

    }

    @Override
    public final void setColorFilter(ColorFilter cf) {

    }

    @Override
    public final int getOpacity() {
        return 0;
    }

    @Override
    public final int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public final int getIntrinsicHeight() {
        return -1;
    }

    /**
     * backColor colors the full track circle and frontColor the progress arc; the background
     * rectangle and the checkmark keep the colors set in the constructor.
     */
    public final void setColors(@ColorInt int backColor, @ColorInt int frontColor) {
        trackPaint.setColor(backColor);
        progressPaint.setColor(frontColor);
    }

    public final void hideBackground(boolean hide) {
        showBackground = false;
    }

    /**
     * Both strokes share one width so the arc covers the track exactly. The width also shrinks the
     * ring when the size limit is off and sets the outset used by the check animation.
     */
    public final void setStrokeWidth(float widthDp) {
        progressPaint.setStrokeWidth(Screen.dpFloat(widthDp));
        trackPaint.setStrokeWidth(Screen.dpFloat(widthDp));
    }

    public final void disableSizeLimit(boolean disable) {
        limitSize = false;
    }

    /**
     * Starting the new ease from displayedProgress rather than from the old target keeps the arc
     * continuous when the level changes mid-animation. Returning true reports that the level
     * change affects what is drawn.
     */
    @Override
    public final boolean onLevelChange(int level) {
        currentLevel = level;
        previousProgress = displayedProgress;
        elapsedTime = 0;
        invalidateSelf();
        return true;
    }

    /**
     * Only has a visible effect when the drawable was built with hasCheckmark, since draw checks
     * both flags. Calling it again restarts the timer.
     */
    public final void startCheckAnimation() {
        animating = true;
        animationStartTime = System.currentTimeMillis();
        invalidateSelf();
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The coordinates are centered on the origin, so draw only has to translate the path to
        // the ring center after it has been scaled here.
        if (hasCheckmark) {
            checkmarkPath = new Path();
            checkmarkPath.moveTo(0.36233333f, -0.21821874f);
            checkmarkPath.lineTo(0.3191875f, -0.26139584f);
            checkmarkPath.lineTo(-0.12597917f, 0.18776041f);
            checkmarkPath.lineTo(-0.3294375f, -0.014427084f);
            checkmarkPath.lineTo(-0.3726146f, 0.028729167f);
            checkmarkPath.lineTo(-0.12564583f, 0.27414584f);
            checkmarkPath.lineTo(-0.08248958f, 0.231f);
            checkmarkPath.lineTo(-0.0826875f, 0.23079167f);
            checkmarkPath.close();

            checkmarkPath.toggleInverseFillType();

            // Uses the same size rule as draw, so the checkmark scales with the ring. For 200x120
            // bounds with the limit on, the size is min(60, dp(70)), which is 60 px wherever
            // dp(70) exceeds 60. With the limit off and a 9 px stroke, it is 120 - 9 = 111.
            int maxSize = limitSize
                    ? (int) Math.min(Math.min(bounds.height(), bounds.width()) / 2f, Screen.dp(maxSizeDp))
                    : Math.min(bounds.height(), bounds.width()) - (int) progressPaint.getStrokeWidth();

            Matrix matrix = new Matrix();
            matrix.setScale(maxSize * .7f, maxSize * .7f);
            checkmarkPath.transform(matrix);
        }

    }

    @Override
    public final void draw(Canvas canvas) {
        // Drawable levels run from 0 to 10000, so a level of 5000 gives a target of 0.5.
        float progress = getLevel() / 10000f;

        boundsF.set(getBounds());
        boundsRect.set(getBounds());

        int size = limitSize
                ? (int) Math.min(Math.min(boundsRect.height(), boundsRect.width()) / 2f, Screen.dp(maxSizeDp))
                : Math.min(boundsRect.height(), boundsRect.width()) - (int) progressPaint.getStrokeWidth();

        // The background fills the full bounds with 2 dp rounded corners before the ring is sized
        // inside it.
        if (showBackground) {
            canvas.drawRoundRect(boundsF, Screen.dp(2), Screen.dp(2), backgroundPaint);
        }

        // Centers a size-by-size square in the bounds; integer halving can shift it by a pixel
        // when the dimensions are odd.
        boundsF.set(boundsRect.left + boundsRect.width() / 2 - size / 2,
                boundsRect.top + boundsRect.height() / 2 - size / 2,
                boundsRect.left + boundsRect.width() / 2 + size / 2,
                boundsRect.top + boundsRect.height() / 2 + size / 2);
        if (hasCheckmark && animating) {
            // Animation phase, growing from 0 at the start to 1 after 500 ms and beyond 1
            // afterwards.
            float duration = (System.currentTimeMillis() - animationStartTime) / 500f;


            // Outsetting by half the stroke width lines the filled disc up with the outer edge of
            // the stroked ring.
            boundsF.inset(-progressPaint.getStrokeWidth() / 2f, -progressPaint.getStrokeWidth() / 2f);

            // First half of the animation. The outer circle and an inner circle that shrinks
            // toward the center are drawn as one EVEN_ODD path, so the ring thickens until it
            // becomes a solid disc. The inset starts at no less than the stroke width and reaches
            // half the width at phase 0.5, when the hole closes.
            if (duration <= .5) {
                ringPath.reset();
                ringPath.addArc(boundsF, 0, 360);

                float v1 = boundsF.width() / 2f * accelerateInterpolator.getInterpolation(duration * 2f);
                float v2 = boundsF.height() / 2f * accelerateInterpolator.getInterpolation(duration * 2f);

                v1 = Math.max(v1, progressPaint.getStrokeWidth());
                boundsF.inset(v1, Math.max(v2, progressPaint.getStrokeWidth()));

                ringPath.addArc(boundsF, 0, 360);

                canvas.drawPath(ringPath, checkPaint);
            }

            // Second half of the animation. The full disc stays, and the checkmark is added to the
            // same EVEN_ODD path, so where the checkmark overlaps the disc it is cut out of it.
            // The overshoot interpolator makes the checkmark's scale pass 1 briefly before
            // settling.
            if (checkmarkPath != null && duration > .5) {
                float scale = overshootInterpolator.getInterpolation((duration - .5f) * 2f);

                ringPath.reset();
                ringPath.addArc(boundsF, 0, 360);

                transformMatrix.reset();
                // The path is first moved from the origin to the ring center, then scaled about
                // that center by the overshoot value.
                transformMatrix.setTranslate(boundsF.centerX(), boundsF.centerY());
                transformMatrix.postScale(scale, scale, boundsF.centerX(), boundsF.centerY());
                ringPath.addPath(checkmarkPath, transformMatrix);

                canvas.drawPath(ringPath, checkPaint);

            }

            // Keeps scheduling frames until the phase reaches 1; the last frame drawn can have a
            // phase slightly above 1.
            if (duration < 1) {
                invalidateSelf();
            }
        } else {
            // The track is the full circle. The progress arc starts at 270 degrees, which is the
            // top, and runs clockwise by 360 times displayedProgress.
            canvas.drawArc(boundsF, 0, 360, false, trackPaint);
            canvas.drawArc(boundsF, 270, 360 * displayedProgress, false, progressPaint);

            final long current = System.currentTimeMillis();
            final long delta = current - lastFrameTime;
            lastFrameTime = current;

            // Eases from previousProgress to the level target over 300 ms with a decelerate curve.
            // Going from 0.2 to 0.6, at 150 ms the curve gives 0.75, so the ring shows 0.2 + 0.4 *
            // 0.75 = 0.5.
            if (progress - previousProgress != 0) {
                elapsedTime += delta;
                // Snapping to the exact target at 300 ms makes previousProgress equal progress,
                // which stops the redraw loop.
                if (elapsedTime >= 300) {
                    displayedProgress = progress;
                    previousProgress = progress;
                    elapsedTime = 0;
                } else {
                    displayedProgress = previousProgress + (progress - previousProgress) * decelerateInterpolator.getInterpolation((float) elapsedTime / 300);
                }
                invalidateSelf();
            }
        }
    }

    /**
     * The paints are created here, before any setter can run, so setColors and setStrokeWidth
     * always have paints to modify. Only the progress stroke has round caps; the track does not.
     */
    public CircularProgressDrawable(boolean hasCheckmark) {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0x50000000);

        trackPaint = new Paint();
        trackPaint.setColor(0x40FFFFFF);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(Screen.dp(3));
        trackPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(Screen.dp(3));
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        checkPaint = new Paint();
        checkPaint.setColor(Color.WHITE);
        checkPaint.setAntiAlias(true);

        clearPaint = new Paint();
        clearPaint.setColor(Color.BLACK);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        this.hasCheckmark = hasCheckmark;
        // ringPath exists only for checkmark drawables, which matches draw, whose animation branch
        // requires hasCheckmark.
        if (hasCheckmark) {
            ringPath = new Path();
            ringPath.setFillType(Path.FillType.EVEN_ODD);
        }
    }
}
