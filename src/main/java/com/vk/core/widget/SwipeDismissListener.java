package com.vk.core.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes taps to a {@link TapListener} and reports a swipe longer than the given distance along
 * one axis. While the callback allows it, the touched view follows the finger.
 */
public class SwipeDismissListener implements View.OnTouchListener {

    public interface Callback {
        /** Whether the touched view is dragged along with the finger. */
        boolean canDismiss();

        /** Called once per gesture when the swipe distance is passed; true when it was handled. */
        boolean onSwipeDismiss();
    }

    private final TapListener tapListener;
    private final int swipeDistance;
    private final boolean vertical;
    private Callback callback;
    private float downPos;
    private boolean swiped;

    public SwipeDismissListener(Context context, int swipeDistance, TapListener.Callback2 tapCallback, boolean vertical) {
        this.tapListener = new TapListener(tapCallback);
        this.swipeDistance = swipeDistance;
        this.vertical = vertical;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        tapListener.onTouch(view, event);
        float pos = vertical ? event.getRawY() : event.getRawX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPos = pos;
                swiped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                boolean drag = callback != null && callback.canDismiss();
                if (drag && vertical) {
                    view.setTranslationY(pos - downPos);
                } else if (drag) {
                    view.setTranslationX(pos - downPos);
                }
                if (!swiped && Math.abs(pos - downPos) > swipeDistance && callback != null) {
                    swiped = callback.onSwipeDismiss();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiped) {
                    view.setTranslationX(0f);
                    view.setTranslationY(0f);
                }
                break;
        }
        return true;
    }
}
