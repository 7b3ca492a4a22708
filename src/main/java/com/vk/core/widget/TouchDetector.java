package com.vk.core.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A TapListener that also tells vertical swipes: a finger that travels more than swipeDistance up
 * or down, more than sideways, is a swipe (reported once per touch); anything else goes on as taps
 * and presses.
 */
public class TouchDetector extends TapListener {

    public interface SwipeListener {
        boolean onSwipeUp();

        boolean onSwipeDown();
    }

    private final int swipeDistance;
    private SwipeListener swipeListener;
    private float downX;
    private float downY;
    private boolean swiped;

    public TouchDetector(Context context, int swipeDistance, Callback2 callback) {
        super(callback);
        this.swipeDistance = swipeDistance;
    }

    public final void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (!swiped && swipeListener != null && Math.abs(dy) > swipeDistance && Math.abs(dy) > Math.abs(event.getX() - downX)) {
                    swiped = true;
                    if (dy < 0) {
                        swipeListener.onSwipeUp();
                    } else {
                        swipeListener.onSwipeDown();
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouch(view, event) || swiped;
    }
}
