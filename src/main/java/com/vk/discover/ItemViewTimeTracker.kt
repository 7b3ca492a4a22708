/*
 * Accumulates how long each list item stays on screen and reports the totals. trackVisibleItems is
 * called repeatedly: it opens a timer when an item becomes visible and adds the elapsed span when
 * the item drops below the threshold. flushTracking closes the open timers, reports every total to
 * the listener and resets both maps.
 */
package com.vk.discover

import android.support.v7.widget.RecyclerView
import com.vk.common.RecyclerItemBinder
import sova.ui.holder.BaseHolder

class ItemViewTimeTracker(view: RecyclerView, listener: RecyclerItemBinder.RecyclerItemListener) :
    RecyclerItemBinder(view, listener) {

    private val trackedTimes = HashMap<Any, Long>()
    /**
     * Keys are holder.item, so equal items share one entry; an item whose view is no longer a
     * child is not visited, and its timer stays open until flushTracking.
     */
    private val startTimes = HashMap<Any, Long>()

    fun trackVisibleItems() {
        val ts = System.currentTimeMillis()
        for (i in 0 until recyclerView.childCount) {
            val holder = recyclerView.findContainingViewHolder(recyclerView.getChildAt(i))
            if (holder is BaseHolder<*>) {
                val view = holder.itemView
                var isVisible = true
                if (recyclerView.height > 0 && view.height > 0) {
                    val visibleWidth = (Math.min(
                        recyclerView.height,
                        view.bottom
                    ) - Math.max(0, view.top)).coerceAtLeast(0)
                    // Visible when the shown part covers half the list height or half the item
                    // height; for example a list of 1000 and an item at 800..1200 give 200, so 0.2
                    // and 0.5, and the item counts as visible.
                    isVisible = visibleWidth.toFloat() / recyclerView.height >= minVisibleWidthRatio ||
                            visibleWidth.toFloat() / view.height >= minVisibleHeightRatio
                }
                if (isVisible) {
                    if (startTimes[holder.item] == null) {
                        startTimes[holder.item] = ts
                    }
                } else {
                    startTimes[holder.item]?.let {
                        trackedTimes[holder.item] = (trackedTimes[holder.item] ?: 0L) + Math.max(0L, ts - it)
                        startTimes.remove(holder.item)
                    }
                }
            }
        }
    }

    fun flushTracking() {
        val ts = System.currentTimeMillis()
        startTimes.entries.forEach {
            trackedTimes[it.key] = (trackedTimes[it.key] ?: 0L) + Math.max(0L, ts - it.value)
        }
        trackedTimes.entries.forEach {
            listener.onItemEvent(it.key, it.value)
        }
        listener.onListEmpty()
        startTimes.clear()
        trackedTimes.clear()
    }

    private companion object {
        private val minVisibleWidthRatio = 0.5f
        private val minVisibleHeightRatio = 0.5f
    }
}
