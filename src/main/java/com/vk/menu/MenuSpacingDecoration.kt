/*
 * Adds vertical space around menu rows on top of the offsets ItemDividerDecoration computes. The
 * amount depends on each row's position flags: 6 means alone in a group, bit 2 marks a first row
 * and bit 4 a last row.
 */
package com.vk.menu

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import sova.x.ui.ItemDividerDecoration
import sova.x.ui.recyclerview.ItemFlagsProvider

class MenuSpacingDecoration(
        private val spacing: Int,
        private val recyclerView: RecyclerView,
        view: RecyclerView,
        flagsProvider: ItemFlagsProvider?,
        private val fragment: MenuFragment,
        private val inflater: LayoutInflater,
        isPhone: Boolean
) : ItemDividerDecoration(view, flagsProvider, isPhone) {

    override fun adjustOffsets(outRect: Rect?, position: Int) {
        super.adjustOffsets(outRect, position)

        // position indexes fragment.adapter.items directly; without an adapter only the base
        // offsets apply.
        val item = fragment.adapter?.items?.get(position) ?: return

        // The profile row (0) and headers (3, 5, 7) get no extra space, so the games header's flag
        // 3 has no effect here.
        if (item.itemViewType != 1
                && item.itemViewType != 2
                && item.itemViewType != 4
                && item.itemViewType != 6
                && item.itemViewType != 8) {
            return
        }

        if (item.position == 6) {
            // only item in its section: spacing on both sides
            outRect!!.top += spacing
            outRect!!.bottom += spacing
        } else if ((item.position and 2) == 2) {
            // +spacing above the first item
            outRect!!.top += spacing
        } else if ((item.position and 4) == 4) {
            // +spacing below the last item
            outRect!!.bottom += spacing
        }
    }
}
