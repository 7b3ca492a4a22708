package com.vk.imageloader.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ScalingUtils;

/**
 * An image that fills the view's height and shows the part of its width that the offset picks:
 * 0 shows the left edge, -1 the right edge (a pager moves it as its pages scroll).
 */
public class VKHorizontalParallaxImageView extends VKImageView {
    private final PointF focus = new PointF(0f, 0.5f);

    public VKHorizontalParallaxImageView(Context context) {
        super(context);
        init();
    }

    public VKHorizontalParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
        getHierarchy().setActualImageFocusPoint(focus);
    }

    public void setOffset(float offset) {
        focus.x = Math.max(0f, Math.min(1f, -offset));
        getHierarchy().setActualImageFocusPoint(focus);
    }
}
