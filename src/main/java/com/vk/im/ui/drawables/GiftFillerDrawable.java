/*
 * A rounded rectangle filled with the gift filler colour from resources, with the given radius on
 * all four corners.
 */
package com.vk.im.ui.drawables;

import android.content.Context;

import com.vk.im.ui.ResourceIds;

public final class GiftFillerDrawable extends RoundedCornerDrawable {

    public GiftFillerDrawable(Context context, int radius) {
        setColor(context.getResources().getColor(ResourceIds.color.vkim_msg_part_filler_gift));
        setRadius(radius);
    }

}
