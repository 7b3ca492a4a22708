package com.vk.im.ui.utils.decoration

import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray

/**
 * A view pool that keeps more views of each type than the default five, so long lists of mixed
 * rows rebind instead of inflating.
 */
class RecycledPool : RecyclerView.RecycledViewPool() {
    private val sized = SparseBooleanArray()

    override fun putRecycledView(scrap: RecyclerView.ViewHolder) {
        val type = scrap.itemViewType
        if (!sized.get(type)) {
            sized.put(type, true)
            setMaxRecycledViews(type, MAX_PER_TYPE)
        }
        super.putRecycledView(scrap)
    }

    private companion object {
        const val MAX_PER_TYPE = 20
    }
}
