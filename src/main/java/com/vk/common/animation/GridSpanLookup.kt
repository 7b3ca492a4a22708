/*
 * Gives each position an int flag that depends on whether the source groups it with the item
 * before it and with the item after it.
 */
package com.vk.common.animation

import sova.x.ui.recyclerview.ItemFlagsProvider

class GridSpanLookup(private val source: ItemGrouping) : ItemFlagsProvider {

    override fun getItemFlags(i: Int): Int {
        val count = source.getCount()
        // Positions outside 0 until count get the plain flag 1.
        if (i < 0 || i >= count) {
            return 1
        }

        val first = i > 0 && source.isGroupedWithNext(i - 1)
        val last = source.isGroupedWithNext(i)
        val single = i < count - 1 && source.isGroupedWithNext(i + 1)

        // Example: if i is grouped with both i-1 and i+1, the result is 6; only with i-1 gives 2;
        // only with i+1 gives 4; with neither gives 1.
        return when {
            first && last -> 6
            first -> 2
            last -> 4
            else -> 1
        }
    }

    interface ItemGrouping {
        fun getCount(): Int
        fun isGroupedWithNext(position: Int): Boolean
    }
}
