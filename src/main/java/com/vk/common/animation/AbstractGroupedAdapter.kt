/*
 * Adapter base whose items join into groups: a position is grouped with the next one when that
 * next item has the group view type, and GridSpanLookup turns this into per-item flags.
 */
package com.vk.common.animation

import com.vk.lists.DelegatingAdapter
import sova.x.ui.recyclerview.ItemFlagsProvider

abstract class AbstractGroupedAdapter<T>: DelegatingAdapter<T>(), GridSpanLookup.ItemGrouping, ItemFlagsProvider {

    private val spanLookup: GridSpanLookup = GridSpanLookup(this)

    override fun isGroupedWithNext(position: Int) = position < getItemCount() - 1 && getItemViewType(position + 1) == getGroupType()

    final override fun getCount() = getItemCount()

    abstract fun getGroupType(): Int

    final override fun getItemFlags(i: Int): Int {
        return spanLookup.getItemFlags(i)
    }
}
