/*
 * Sticker image that darkens while pressed: a touch down puts a shared translucent black SRC_ATOP
 * filter on the image, and any later action other than a move clears it before default touch
 * handling runs.
 */
package com.vk.stickers.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;

import com.facebook.drawee.drawable.ScalingUtils;

public class PressedStickerView extends StickerImageView {

    /**
     * One filter instance is shared by all views, and SRC_ATOP tints only the sticker's drawn
     * pixels.
     */
    private static final ColorFilter pressedFilter = new PorterDuffColorFilter(0x33000000, PorterDuff.Mode.SRC_ATOP);
    public PressedStickerView(Context context) {
        super(context);
        if (getHierarchy() != null) {
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event){
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if(action == MotionEvent.ACTION_DOWN){
            if (getHierarchy() != null) getHierarchy().setActualImageColorFilter(pressedFilter);
        } else if (action != MotionEvent.ACTION_MOVE)
            if (getHierarchy() != null) getHierarchy().setActualImageColorFilter((ColorFilter) null);
        return super.onTouchEvent(event);
    }
}
