/*
 * Color filter that lays the selection mask color from resources over drawn pixels with SRC_ATOP,
 * so transparent areas stay transparent.
 */
package com.vk.im.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.vk.im.ui.ResourceIds;

public final class SelectionColorFilter extends PorterDuffColorFilter {

    public SelectionColorFilter(Context context) {
        super(context.getResources().getColor(ResourceIds.color.vkim_msg_part_selection_mask),
                PorterDuff.Mode.SRC_ATOP);
    }
}
