/*
 * Shows a discover item's title. Header blocks get a white background unless the holder is
 * compact; all other rows get a transparent one.
 */
package com.vk.discover.holders

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.dto.discover.DiscoverItem
import com.vk.extensions.findViewByIdWithListener
import sova.x.R

class DiscoverTitleHolder private constructor(
        group: ViewGroup,
        private val compact: Boolean
) : DiscoverBaseHolder(R.layout.discover_title_holder, group) {

    private val titleView = itemView.findViewByIdWithListener<TextView>(R.id.title)

    override fun bind(model: DiscoverItem?) {
        val item = model
        // A null model leaves the text null, and the null-aware comparison below is false, so the
        // background ends up transparent.
        titleView.text = item?.title
        if (item?.layoutParams?.isHeaderBlock == true && !compact) {
            titleView.setBackgroundColor(Color.WHITE)
        } else {
            // Setting the background in both branches keeps reused holders from keeping an earlier
            // color.
            titleView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    // The flag and mask arguments are ignored; the screen's tablet check always decides.
    constructor(group: ViewGroup, tablet: Boolean = false, mask: Int = 0) : this(group, Screen.isTablet(group.context))
}
