/*
 * Passes each touch event to the platform pinch detector, which reports the scale factor and focus
 * point to the listener. It also follows one pointer for drags, reported as the distance moved
 * since the previous event. The followed pointer is set on the first touch down, handed to another
 * finger when it lifts, and cleared when the gesture ends.
 */
package com.vk.crop.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/** Pinches through the platform ScaleGestureDetector; drags of the first pointer between them. */
public class ScaleGestureHelper extends GestureDetectorCompat2 {

    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    /**
     * The pointer whose moves count as drags; invalid between gestures.
     */
    private int pointerId = MotionEvent.INVALID_POINTER_ID;

    public ScaleGestureHelper(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                // Returning true makes the detector measure the next factor from this span, so
                // each factor is a step relative to the last one.
                return true;
            }
        });
    }

    @Override
    public boolean isInProgress() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event, including the one that ends the gesture, before the
        // drag tracking below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                // Looking the index up by id keeps following the same finger when pointer indices
                // shift.
                int index = event.findPointerIndex(pointerId);
                if (index >= 0) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    if (listener != null) {
                        // Last minus current, so moving the finger 10 pixels to the right gives
                        // distanceX = -10.
                        listener.onDrag(lastX - x, lastY - y);
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // The drag goes on with another pointer when the tracked one leaves.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == pointerId) {
                    int other = index == 0 ? 1 : 0;
                    // With two fingers the one that stays is index 1 - index; its position becomes
                    // the new start, so the hand-off adds no jump.
                    pointerId = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        // Always taken, so the view keeps getting the whole gesture.
        return true;
    }
}
