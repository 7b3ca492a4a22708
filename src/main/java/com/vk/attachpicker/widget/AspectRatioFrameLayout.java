/*
 * Shrinks one side of the space offered so the frame matches aspectRatio, then lets FrameLayout
 * measure with both sides exact. Changing the ratio requests a new layout.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that keeps the given aspect ratio (width / height), as large as fits the space it gets;
 * 0 means no ratio.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        // An equal value skips the layout pass.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The spec sizes are used whatever their mode; a side of 0 leaves measuring entirely
            // to FrameLayout.
            if (width > 0 && height > 0) {
                // The wider-than-ratio case trims width, else height. Example: 1080 × 1920 offered
                // at ratio 16/9 (about 1.778) gives 0.5625, not greater, so height becomes
                // round(1080 / 1.778) = 608.
                if (width / (float) height > aspectRatio) {
                    width = Math.round(height * aspectRatio);
                } else {
                    height = Math.round(width / aspectRatio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
