/*
 * Turns pinches and sideways flings over the text editor into callbacks while still passing every
 * touch on to the child views. Each event goes to a ScaleGestureDetector first, and to a
 * GestureDetector only when no pinch is under way. Both listeners are optional; with none set, the
 * gestures are detected and dropped.
 */
package com.vk.stories.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * The text editor's frame: a pinch reports its scale factor (the text size follows it), a
 * horizontal fling to the left or right is reported (the font changes).
 */
public class TextStickerFrameLayout extends FrameLayout {

    public interface OnScaleListener {
        void onScale(float scaleFactor);
    }

    public interface OnSwipeListener {
        boolean onSwipeLeft();

        boolean onSwipeRight();
    }

    private OnScaleListener scaleListener;
    private OnSwipeListener swipeListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TextStickerFrameLayout(Context context) {
        this(context, null);
    }

    public TextStickerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleListener != null) {
                    // The scale factor is relative to the previous event of the pinch, so the
                    // listener receives a run of small ratios (e.g. 1.1 then 1.05) to multiply,
                    // not a total. Returning true lets the detector take the current span as the
                    // next baseline.
                    scaleListener.onScale(detector.getScaleFactor());
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling is ignored if there is no listener, no start event, or more vertical
                // than horizontal speed. Equal speeds count as horizontal.
                if (swipeListener == null || e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                // Negative horizontal velocity means the finger moved left. The listener's answer
                // becomes the detector's result.
                return velocityX < 0 ? swipeListener.onSwipeLeft() : swipeListener.onSwipeRight();
            }
        });
    }

    public final void setOnScaleListener(OnScaleListener listener) {
        this.scaleListener = listener;
    }

    public final void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The scale detector sees each event first so that isInProgress already reflects it.
        // During a pinch the fling detector is skipped, so two-finger motion cannot fire a font
        // change.
        scaleDetector.onTouchEvent(ev);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(ev);
        }
        // Children always receive the event, whatever the detectors did with it.
        return super.dispatchTouchEvent(ev);
    }
}
