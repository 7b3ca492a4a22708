/*
 * Supplies a separator row for a DelegatingAdapter: a full-width view one dp tall in the separator
 * colour, placed at the list position held in selectedIndex. selectedIndex is the only state, so
 * changing it moves where the separator is offered.
 */
package com.vk.common.base

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.vk.core.util.Screen
import com.vk.lists.DelegatingAdapter
import sova.x.R

/**
 * A separator row of a DelegatingAdapter, placed before the item at selectedIndex (for example
 * between the friends and the other people of a search).
 */
class SelectionDelegate<T> : DelegatingAdapter.AdapterDelegate<T> {
    /**
     * Index of the item the separator goes before. With 0, matchesFirst places it at the top; with
     * 3, matchesAt picks the gap whose next position is 3, between items 2 and 3.
     */
    var selectedIndex: Int = 0

    override fun matchesFirst(next: T?): Boolean = selectedIndex == 0

    /**
     * Always false, so the separator never trails the last item.
     */
    override fun matchesLast(prev: T?): Boolean = false

    override fun matchesAt(prev: T?, next: T?, prevPosition: Int, nextPosition: Int): Boolean = nextPosition == selectedIndex

    /**
     * Left empty because the row has no data: its look is fixed when the holder is made.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
    }

    override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = View(parent.context)
        // Width follows the parent; height is Screen.dp(1), the only size the row ever has.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(1))
        view.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.separator))
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun getViewType(): Int = VIEW_TYPE

    companion object {
        private const val VIEW_TYPE = 2
    }
}
