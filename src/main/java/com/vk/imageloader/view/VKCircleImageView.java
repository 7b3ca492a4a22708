/*
 * Every constructor ends in the same circle rounding on the hierarchy, so the round shape holds
 * however the view is created.
 */
package com.vk.imageloader.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.RoundingParams;

/** A {@link VKImageView} that shows its picture in a circle (avatars). */
public class VKCircleImageView extends VKImageView {

    public VKCircleImageView(Context context) {
        super(context);
        init();
    }

    public VKCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VKCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Replaces any rounding that the hierarchy was given from XML attributes.
        getHierarchy().setRoundingParams(RoundingParams.asCircle());
    }
}
