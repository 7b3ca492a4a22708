/*
 * Touch input drives the view's own scale and translation properties: a ScaleGestureDetector and a
 * GestureDetector feed setScale or the translation setters. setScale is the one place that clamps
 * scale to 1..MAX_SCALE and pulls the pan back inside the overhang allowed at that scale. While
 * the page is zoomed, or two fingers are down, it asks its parent not to intercept, so panning and
 * pinching win over paging. getDisplayRect applies the same transform to report where the fitted
 * image sits.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.mediastore.MediaStoreEntry;

/**
 * A page of the picker's viewer: the entry's large image, fitted; pinch or double tap zooms it
 * (1x to 4x), a finger pans it while zoomed. The page knows its position in the viewer's list.
 */
public class ZoomableImageView extends LocalImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final int position;
    /**
     * Stays -1 until the viewer sets it.
     */
    private int currentPositionInImageViewer = -1;
    private MediaStoreEntry entry;
    private boolean zoomable = true;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableImageView(Context context, int position) {
        super(context);
        this.position = position;
        setActualScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current scale by this event's factor, so factors compound: at 2x
                // a factor of 1.1 gives 2.2, which setScale then clamps.
                applyScale(getScaleX() * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1x goes back to 1x; from 1x it goes to 2.5x, animated.
                setScale(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x the scroll is not consumed.
                if (getScale() <= 1f) {
                    return false;
                }
                // distanceX is the previous position minus the current one, so subtracting it
                // makes the image follow the finger.
                setTranslationX(clampTranslation(getTranslationX() - distanceX, getWidth()));
                setTranslationY(clampTranslation(getTranslationY() - distanceY, getHeight()));
                return true;
            }
        });
    }

    public int getPosition() {
        return position;
    }

    public void setCurrentPositionInImageViewer(int position) {
        currentPositionInImageViewer = position;
    }

    public int getCurrentPositionInImageViewer() {
        return currentPositionInImageViewer;
    }

    public void setEntry(MediaStoreEntry entry) {
        this.entry = entry;
        load(entry, false);
    }

    public MediaStoreEntry getEntry() {
        return entry;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        // Turning zoom off also drops any current zoom and pan.
        if (!zoomable) {
            resetZoom();
        }
    }

    public boolean isImageLoaded() {
        return hasImageSize();
    }

    public float getScale() {
        return getScaleX();
    }

    public void resetZoom() {
        setScale(1f, false);
    }

    public void setScale(float scale, boolean animate) {
        // Clamps first, e.g. 5 becomes 4 and 0.5 becomes 1; at exactly 1x the pan is reset to the
        // center.
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        float tx = scale == 1f ? 0f : clampTranslation(getTranslationX(), getWidth(), scale);
        float ty = scale == 1f ? 0f : clampTranslation(getTranslationY(), getHeight(), scale);
        if (animate) {
            // Animates over 200 ms; getScale reads scaleX, so it reports intermediate values while
            // the animation runs.
            animate().scaleX(scale).scaleY(scale).translationX(tx).translationY(ty).setDuration(200).start();
        } else {
            setScaleX(scale);
            setScaleY(scale);
            setTranslationX(tx);
            setTranslationY(ty);
        }
    }

    /** Where the image is drawn now, in the parent's coordinates (zoom and pan included). */
    public RectF getDisplayRect() {
        RectF r = computeDisplayRect(getWidth(), getHeight(), getImageWidth(), getImageHeight(), false);
        float s = getScale();
        // Scales the unzoomed fitted rect around the view's center, then shifts it by the view's
        // position and pan. For a 1000 px wide view at left 0, a rect left of 0 at scale 2 gets a
        // left edge of 500 + (0 - 500) * 2 = -500.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dx = getLeft() + getTranslationX();
        float dy = getTop() + getTranslationY();
        return new RectF(cx + (r.left - cx) * s + dx, cy + (r.top - cy) * s + dy,
                cx + (r.right - cx) * s + dx, cy + (r.bottom - cy) * s + dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed the page keeps the gesture from the pager (panning instead of paging).
        if (getParent() != null) {
            // A second finger also blocks the pager, so a pinch that starts at 1x is not taken as
            // a page swipe.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        // Consumes every event so both detectors see the whole gesture.
        return true;
    }

    private void applyScale(float scale) {
        setScale(scale, false);
    }

    private float clampTranslation(float t, int size) {
        return clampTranslation(t, size, getScale());
    }

    private static float clampTranslation(float t, int size, float scale) {
        // With the default center pivot, a view at scale s overhangs size*(s-1)/2 on each side.
        // Width 1000 at 2x allows pans from -500 to 500; at 1x only 0 is allowed.
        float max = size * (scale - 1f) / 2f;
        return Math.max(-max, Math.min(max, t));
    }
}
