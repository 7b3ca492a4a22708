/*
 * Keeps an angle normalised to 0–359. At 90 or 270 it measures with the width and height specs
 * swapped, then reports the result swapped back. It lays each child out in a box of the swapped
 * size, centred in the frame and rotated about its own centre, so the turned child covers the
 * frame.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that shows its content turned by a multiple of 90 degrees (the graffiti screen keeps its
 * result upright as the device turns); at +-90 the content is laid out with width and height
 * swapped.
 */
public class RotateLayout extends FrameLayout {

    private int angle;

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngle(int angle) {
        // Normalises negative and large angles: -90 becomes 270 and 450 becomes 90. Angles that
        // are not multiples of 90 are stored too, but they are laid out unswapped.
        angle = ((angle % 360) + 360) % 360;
        if (this.angle != angle) {
            this.angle = angle;
            requestLayout();
        }
    }

    public int getAngle() {
        return angle;
    }

    private boolean sideways() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (sideways()) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            // Super measured with swapped specs, so the sizes it produced describe the content;
            // swapping them back gives the frame's own size.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        int cw = sideways() ? h : w;
        int ch = sideways() ? w : h;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // For example, a 1080×1920 frame at 90 gives a 1920×1080 child at l = -420, t = 420;
            // turning it 90 degrees about its centre covers the frame exactly.
            int l = (w - cw) / 2;
            int t = (h - ch) / 2;
            child.layout(l, t, l + cw, t + ch);
            // The pivot is relative to the child, so this is the child's centre, which is also the
            // frame's centre.
            child.setPivotX(cw / 2f);
            child.setPivotY(ch / 2f);
            child.setRotation(angle);
        }
    }
}
