/*
 * A rectangle filled with the placeholder colour from resources; the one-argument constructor uses
 * radius 0, which gives square corners, and the other rounds all four corners.
 */
package com.vk.im.ui.drawables;

import android.content.Context;

import com.vk.im.ui.ResourceIds;

public final class PlaceholderDrawable extends RoundedCornerDrawable {
    public PlaceholderDrawable(Context context) {
        this(context, 0);
    }

    public PlaceholderDrawable(Context context, int radius) {
        setColor(context.getResources().getColor(ResourceIds.color.vkim_msg_part_placeholder));
        setRadius(radius);
    }
}
