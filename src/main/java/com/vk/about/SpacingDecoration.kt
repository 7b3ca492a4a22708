/*
 * Adds extra space around each run of buttons. After the base offsets, an item flagged 2 (first in
 * the run) gets spacing above, and one flagged 4 (last in the run) gets it below. Middle buttons
 * and the header get nothing extra.
 */
package com.vk.about

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import sova.x.ui.ItemDividerDecoration

class SpacingDecoration(val recyclerView: RecyclerView,
                        var isWide: Boolean,
                        val adapter: AboutAppFragment.ItemAdapter,
                        val spacing: Int)
    : ItemDividerDecoration(recyclerView, adapter, !isWide) {

    override fun adjustOffsets(outRect: Rect, itemPosition: Int) {
        super.adjustOffsets(outRect, itemPosition)
        if (adapter.getItemFlags(itemPosition) == 2) {
            outRect.top += spacing
        } else if (adapter.getItemFlags(itemPosition) == 4) {
            outRect.bottom += spacing
        }
    }
}
