/*
 * Draws a horizontal ruler with one tick per degree from -45 to 45, each fifth tick longer, and a
 * fixed centre line marking the current angle. Sideways drags turn the angle by one degree per
 * tickSpacing of finger travel, clamped to that range, and each change is reported to the scroll
 * listener. setCurrentScroll sets the angle from code without reporting it. An optional listener
 * sees every touch first, even while touch is disabled.
 */
package com.vk.crop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vk.core.util.Screen;

/**
 * The rotation dial under the crop: a ruler of one tick per degree that is dragged sideways,
 * from -45 to 45 degrees. Each change goes to the ScrollListener.
 */
public class AdjusterView extends View {

    /** Turns the image to an absolute angle. */
    public interface AdjusterListener {
        void zoomTo(float angle);
    }

    public interface ScrollListener {
        void onScroll(float scroll);
    }

    /**
     * Both ends of the dial in degrees; drags and setCurrentScroll clamp to ±45.
     */
    private static final float MAX_ANGLE = 45f;

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels between neighbouring ticks, which is also the finger travel that turns the dial one
     * degree.
     */
    private final float tickSpacing = Screen.dp(8);
    private float currentScroll;
    private float lastX;
    private boolean touchEnabled = true;
    private ScrollListener scrollListener;
    private OnTouchListener transparentTouchListener;

    public AdjusterView(Context context) {
        this(context, null);
    }

    public AdjusterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjusterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tickPaint.setColor(Color.GRAY);
        tickPaint.setStrokeWidth(Screen.dp(1));
        centerPaint.setColor(Color.WHITE);
        centerPaint.setStrokeWidth(Screen.dp(2));
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    /** Sees every touch first, without taking it. */
    public void setTransparentTouchListener(OnTouchListener listener) {
        transparentTouchListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setCurrentScroll(float scroll) {
        // Values out of range are clamped, e.g. 60 becomes 45; the scroll listener is not told.
        currentScroll = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, scroll));
        invalidate();
    }

    /** The angle (degrees) the dial is turned to. */
    public float getCurrentRotation() {
        return currentScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (transparentTouchListener != null) {
            // Called before the enabled check and its result ignored, so it watches touches
            // without taking or blocking them.
            transparentTouchListener.onTouch(this, event);
        }
        if (!touchEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Taking the down event makes the view receive the moves that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left raises the angle: a finger moving 16 dp left with 8 dp ticks adds
                // 2 degrees, clamped to ±45.
                float scroll = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, currentScroll + (lastX - event.getX()) / tickSpacing));
                lastX = event.getX();
                // At either end further drags change nothing, so the listener is not called again.
                if (scroll != currentScroll) {
                    currentScroll = scroll;
                    invalidate();
                    if (scrollListener != null) {
                        scrollListener.onScroll(currentScroll);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getWidth() / 2f;
        float height = getHeight();
        for (int angle = (int) -MAX_ANGLE; angle <= MAX_ANGLE; angle++) {
            // Ticks move opposite to the angle: at angle 10 the tick for 10 sits under the centre
            // line and tick 0 lies 10 spacings to its left.
            float x = center + (angle - currentScroll) * tickSpacing;
            // Ticks that fall outside the view are skipped.
            if (x < 0 || x > getWidth()) {
                continue;
            }
            // Every fifth degree, 0 included, gets a tick half the view's height and the others a
            // quarter, both centred vertically.
            float tick = angle % 5 == 0 ? height / 2f : height / 4f;
            canvas.drawLine(x, (height - tick) / 2f, x, (height + tick) / 2f, tickPaint);
        }
        canvas.drawLine(center, 0, center, height, centerPaint);
    }
}
