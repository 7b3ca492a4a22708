package com.vk.stories.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Feeds a view's touches to a GestureDetector for the listener (taps, double taps, flings, long
 * presses of the story camera).
 */
public final class GestureHelper {
    private final GestureDetector detector;

    public GestureHelper(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetector(context, listener);
        if (listener instanceof GestureDetector.OnDoubleTapListener) {
            detector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) listener);
        }
    }

    public boolean handleTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
