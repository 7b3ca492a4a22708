package com.vk.stories.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vk.core.util.Screen;

/**
 * The story camera's shutter: a white ring with a filled circle. Recording turns the circle red
 * and draws the recorded share of the clip around the ring (setRedProgress); in the editor it
 * shrinks to the send button of SHARE_SIZE (with a border when sharing is offered).
 */
public class ShutterButton extends View {
    /** The diameter of the send button the shutter becomes in the editor. */
    public static final int SHARE_SIZE = Screen.dp(56);
    private static final int RING_WIDTH = Screen.dp(4);
    private static final long ANIMATION_MS = 195;

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    /** 0: the shutter, 1: recording. */
    private float recording;
    /** 0: the shutter, 1: the editor's send button. */
    private float editor;
    private float redProgress;
    private int shareRadius = SHARE_SIZE;
    private int shareBorder;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(RING_WIDTH);
        ring.setColor(0xFFFFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(RING_WIDTH);
        progressPaint.setColor(0xFFE64646);
    }

    public final void setShareRadius(int size) {
        this.shareRadius = size;
        invalidate();
    }

    public final void setShareBorder(int size) {
        this.shareBorder = size;
        invalidate();
    }

    /** The share of the clip recorded, 0..1. */
    public final void setRedProgress(float progress) {
        this.redProgress = progress;
        invalidate();
    }

    /** Back to the plain shutter, at once or animated. */
    public final void resetState(boolean animated) {
        redProgress = 0;
        if (animated) {
            animateTo(0f, 0f).start();
        } else {
            recording = 0;
            editor = 0;
            invalidate();
        }
    }

    /** The animation into recording (or back), started. */
    public final Animator animateToRecording(boolean toRecording) {
        Animator a = animateTo(toRecording ? 1f : 0f, editor);
        a.start();
        return a;
    }

    /** Into the editor's send button (share mode) or out of sight; null when not animated. */
    public final AnimatorSet animateToEditor(boolean shareMode, boolean animated) {
        float target = shareMode ? 1f : 0f;
        setVisibility(shareMode ? VISIBLE : INVISIBLE);
        if (!animated) {
            recording = 0;
            editor = target;
            invalidate();
            return null;
        }
        AnimatorSet set = new AnimatorSet();
        set.play(animateTo(0f, target));
        set.start();
        return set;
    }

    /** The touch is within the button's circle. */
    public final boolean isTouchInside(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        return dx * dx + dy * dy <= r * r;
    }

    private Animator animateTo(final float toRecording, final float toEditor) {
        final float fromRecording = recording;
        final float fromEditor = editor;
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(ANIMATION_MS);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                recording = fromRecording + (toRecording - fromRecording) * f;
                editor = fromEditor + (toEditor - fromEditor) * f;
                invalidate();
            }
        });
        return a;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float full = Math.min(cx, cy) - RING_WIDTH;
        float r = full + (shareRadius / 2f - full) * editor;
        ring.setAlpha(isEnabled() ? 255 : 128);
        if (editor < 1f || shareBorder > 0) {
            canvas.drawCircle(cx, cy, r, ring);
        }
        fill.setColor(recording > 0 ? 0xFFE64646 : 0xFFFFFFFF);
        fill.setAlpha(isPressed() ? 200 : 255);
        canvas.drawCircle(cx, cy, (r - RING_WIDTH * 2) * (1f - 0.3f * recording), fill);
        if (redProgress > 0) {
            arc.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(arc, -90, 360 * redProgress, false, progressPaint);
        }
    }
}
