/*
 * Draws a ring track with a progress arc over it, and animates that arc from 0 to 1 over a given
 * duration, calling the finish listener only when a run ends on its own. The setters return this
 * so they chain, and stroke widths and padding are turned from dp into pixels when set. start()
 * builds a fresh ValueAnimator whose update callback writes progress, picks the arc color and
 * invalidates. prepare(), reset() and start() all cancel any running animator first.
 */
package sova.x.live.widgets.timeprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import sova.x.Density;

/**
 * A ring that fills (or, counting down, empties) over a given time and then calls its finish
 * listener. Sizes are in dp.
 */
public final class CircularTimeDrawable extends Drawable {

    public interface OnFinishListener {
        void onFinish();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * A value of 0, the default, means no switch: the arc keeps its progress color to the end.
     */
    private int secondaryColor;
    private boolean countdown;
    private float ringPadding;
    private float progress;
    private OnFinishListener onFinishListener;
    private ValueAnimator animator;

    public CircularTimeDrawable() {
        ringPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public CircularTimeDrawable setRingBackgroundColor(int color) {
        ringPaint.setColor(color);
        return this;
    }

    public CircularTimeDrawable setProgressColor(int color) {
        progressPaint.setColor(color);
        return this;
    }

    /** The colour of the ring's last second. */
    public CircularTimeDrawable setSecondaryColor(int color) {
        secondaryColor = color;
        return this;
    }

    public CircularTimeDrawable setCountdown(boolean countdown) {
        this.countdown = countdown;
        return this;
    }

    public CircularTimeDrawable setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
        return this;
    }

    public CircularTimeDrawable setRingWidth(float dp) {
        ringPaint.setStrokeWidth(Density.dp(dp));
        return this;
    }

    public CircularTimeDrawable setProgressWidth(float dp) {
        progressPaint.setStrokeWidth(Density.dp(dp));
        return this;
    }

    public CircularTimeDrawable setRingPadding(float dp) {
        ringPadding = Density.dp(dp);
        return this;
    }

    /** Back to the start: no animation, an empty (or, counting down, full) ring. */
    public CircularTimeDrawable prepare() {
        cancel();
        progress = 0f;
        invalidateSelf();
        return this;
    }

    public void start(long durationMs) {
        cancel();
        // Captured so the last-second color swap can be undone; the end listener restores it after
        // every run, finished or cancelled.
        final int progressColor = progressPaint.getColor();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                // Time left picks the color, e.g. a 5000 ms run at play time 4200 has 800 ms left,
                // which is within 1000, so the secondary color is used.
                long left = animation.getDuration() - animation.getCurrentPlayTime();
                progressPaint.setColor(left <= 1000 && secondaryColor != 0 ? secondaryColor : progressColor);
                invalidateSelf();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each start() gets its own listener, so this flag belongs to that run alone; cancel()
            // fires onAnimationCancel before onAnimationEnd, which keeps the finish listener from
            // being called.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressPaint.setColor(progressColor);
                if (!canceled && onFinishListener != null) {
                    onFinishListener.onFinish();
                }
            }
        });
        animator.start();
    }

    /** Stops the countdown without calling the finish listener. */
    public void reset() {
        cancel();
        progress = 0f;
        // Unlike prepare(), the listener is dropped too, so a later start() finishes silently
        // until a new one is set.
        onFinishListener = null;
        invalidateSelf();
    }

    private void cancel() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Strokes are centered on the path, so insetting by half the thicker stroke keeps both
        // inside the bounds, e.g. padding 4 px with strokes 6 and 10 px gives 4 + 5 = 9 px.
        float inset = ringPadding + Math.max(ringPaint.getStrokeWidth(), progressPaint.getStrokeWidth()) / 2f;
        bounds.set(getBounds());
        bounds.inset(inset, inset);
        canvas.drawOval(bounds, ringPaint);
        // Counting down at progress 0.25 sweeps 270 degrees. Starting at -90 puts the arc's start
        // at 12 o'clock, growing clockwise.
        float sweep = 360f * (countdown ? 1f - progress : progress);
        canvas.drawArc(bounds, -90f, sweep, false, progressPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        ringPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
