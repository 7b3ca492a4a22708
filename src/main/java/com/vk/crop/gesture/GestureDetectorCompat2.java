package com.vk.crop.gesture;

import android.view.MotionEvent;

/** Turns touch events into GestureListener calls. */
public abstract class GestureDetectorCompat2 {

    protected GestureListener listener;

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    /** A pinch is going on. */
    public abstract boolean isInProgress();

    public abstract boolean onTouchEvent(MotionEvent event);
}
