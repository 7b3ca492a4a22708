/*
 * Lets the user resize a rectangular crop box by dragging one of its corners. A touch down near a
 * corner picks it, and each move rebuilds the box from the opposite corner, which stays fixed.
 * Lifting the finger ends the drag. Sides are kept at least minSize long and, when a preset ratio
 * was set, held at that width to height ratio, and the dragged point is kept inside the padding.
 * The view around the box is dimmed.
 */
package com.vk.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.vk.core.util.Screen;

/**
 * A rectangular crop whose corners are dragged to resize it (keeping the aspect ratio of a preset,
 * or freely when none is set), inside the view's padding.
 */
public class RectCropOverlay extends CropOverlay {

    /**
     * How far from a corner a touch down may land and still grab it.
     */
    private final float touchRadius = Screen.dp(32);
    private final float minSize = Screen.dp(48);
    private float fixedAspect;
    /**
     * The corner being dragged, numbered as in cornerAt; -1 when none is.
     */
    private int corner = -1;

    public RectCropOverlay(Context context) {
        super(context);
    }

    @Override
    public void setCropRatio(float imageAspect, float ratio, boolean animate) {
        // Stored before the box moves so that later drags keep this ratio; 0 or less leaves the
        // corners free.
        fixedAspect = ratio;
        super.setCropRatio(imageAspect, ratio, animate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                corner = cornerAt(x, y);
                // Taking the down event only when a corner was hit leaves touches elsewhere to
                // other views.
                return corner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (corner < 0) {
                    return false;
                }
                moveCorner(x, y);
                if (listener != null) {
                    listener.onCropChange();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (corner >= 0 && listener != null) {
                    listener.onCropChangeEnd();
                }
                corner = -1;
                return true;
            default:
                return corner >= 0;
        }
    }

    /** 0: top left, 1: top right, 2: bottom right, 3: bottom left; -1: none near. */
    private int cornerAt(float x, float y) {
        float[][] corners = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
        for (int i = 0; i < corners.length; i++) {
            // Corners are tried in order and the first within reach wins, which matters when a
            // small box puts two corners in range.
            if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= touchRadius) {
                return i;
            }
        }
        return -1;
    }

    private void moveCorner(float x, float y) {
        x = Math.max(padding, Math.min(getWidth() - padding, x));
        y = Math.max(padding, Math.min(getHeight() - padding, y));
        boolean left = corner == 0 || corner == 3;
        boolean top = corner == 0 || corner == 1;
        // Size is measured from the fixed opposite corner; e.g. dragging the bottom right corner
        // to x = 500 with x0 = 100 gives width 400.
        float width = left ? x1 - x : x - x0;
        float height = top ? y1 - y : y - y0;
        width = Math.max(minSize, width);
        height = Math.max(minSize, height);
        if (fixedAspect > 0) {
            float maxHeight = top ? y1 - padding : getHeight() - padding - y0;
            // With a ratio, the height follows the width but may not pass the padding on the
            // dragged side; e.g. ratio 2, width 400 and room 150 give height 150 and width 300.
            height = Math.min(width / fixedAspect, maxHeight);
            width = height * fixedAspect;
        }
        if (left) {
            x0 = x1 - width;
        } else {
            x1 = x0 + width;
        }
        if (top) {
            y0 = y1 - height;
        } else {
            y1 = y0 + height;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), y0, dimPaint);
        canvas.drawRect(0, y1, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, y0, x0, y1, dimPaint);
        canvas.drawRect(x1, y0, getWidth(), y1, dimPaint);
        canvas.drawRect(x0, y0, x1, y1, linePaint);
        drawLines(canvas);
    }
}
