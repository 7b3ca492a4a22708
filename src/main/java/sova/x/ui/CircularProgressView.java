/*
 * Draws a progress ring. A faint full circle is the track, and a white arc over it sweeps the
 * progress share of 360 degrees, starting at the top. setProgress animates from the value on
 * screen to the new one over 200 ms, and setProgressNoAnim jumps straight there. Both first cancel
 * any running animator, so only one animation writes progress and the latest call wins. Each
 * change invalidates the view, and onDraw recomputes the ring's bounds from the current size.
 */
package sova.x.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vk.core.util.Screen;

/**
 * A ring that fills clockwise with progress (0..1): animated by setProgress, at once by
 * setProgressNoAnim (a mask's download).
 */
public class CircularProgressView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Share of the ring filled, drawn as 360 * progress degrees; the code does not clamp it, so
     * 0.5 sweeps 180 degrees.
     */
    private float progress;
    private ValueAnimator animator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(Screen.dp(3));
        track.setColor(0x4DFFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(Screen.dp(3));
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(0xFFFFFFFF);
    }

    public void setProgress(float progress) {
        // Cancelling first stops an older animation from overwriting progress after this one
        // starts.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current value, which may be mid-animation, so a call during an animation
        // continues smoothly instead of jumping back.
        animator = ValueAnimator.ofFloat(this.progress, progress).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircularProgressView.this.progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setProgressNoAnim(float progress) {
        // Without the cancel, a running animator would overwrite the value set here on its next
        // frame.
        if (animator != null) {
            animator.cancel();
        }
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = track.getStrokeWidth();
        // Insetting by the full stroke width keeps the stroke, which is centred on the oval's
        // edge, inside the view; a stroke of s px gives bounds s to width minus s.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, track);
        // -90 degrees is the top of the oval and a positive sweep runs clockwise, so progress 0.25
        // fills to the right-hand side.
        canvas.drawArc(bounds, -90, 360 * progress, false, arc);
    }
}
