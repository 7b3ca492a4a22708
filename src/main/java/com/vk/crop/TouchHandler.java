/*
 * Forwards a View's touch events to a CropListener. Down, up and cancel are reported first, and
 * then the event goes to ScaleGestureHelper. The helper calls back here as a GestureListener for
 * drag and scale, and those calls are passed on to the listener. A disabled handler returns false
 * and notifies no one.
 */
package com.vk.crop;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.vk.crop.gesture.GestureDetectorCompat2;
import com.vk.crop.gesture.GestureListener;
import com.vk.crop.gesture.ScaleGestureHelper;

public class TouchHandler implements View.OnTouchListener, GestureListener {
    public interface CropListener {
        boolean onScroll(float dx, float dy);

        void onScale(float factor, float cx, float cy);

        void onTouchDown();

        void onTouchUp();
    }

    private final GestureDetectorCompat2 scaleHelper;
    private final CropListener listener;
    private boolean enabled = true;

    public TouchHandler(final Context context, final CropListener listener) {
        this.scaleHelper = new ScaleGestureHelper(context);
        this.scaleHelper.setListener(this);
        this.listener = listener;
    }

    @Override
    public final void onDrag(final float distanceX, final float distanceY) {
        // Drags are dropped while a scale gesture runs, so a pinch does not also pan.
        if (scaleHelper.isInProgress()) {
            return;
        }

        listener.onScroll(distanceX, distanceY);
    }

    @Override
    public boolean onTouch(View views, MotionEvent motionEvent) {
        if (!enabled) {
            return false;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchDown();
                break;
            case MotionEvent.ACTION_UP:
                listener.onTouchUp();
                break;
            // Cancel is reported as an up, so an interrupted gesture still ends with onTouchUp.
            case MotionEvent.ACTION_CANCEL:
                listener.onTouchUp();
                break;
        }

        // Any Throwable from the detector is caught, and the event is then reported as not
        // handled.
        try {
            return scaleHelper.onTouchEvent(motionEvent);
        } catch (Throwable t) {
            return false;
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void onScale(float factor, float cx, float cy) {
        listener.onScale(factor, cx, cy);
    }
}
