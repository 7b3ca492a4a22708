/*
 * Wraps a list of chart items, starting with the one passed in, and a position that picks the
 * current item. Every getter reads from, and every setter changes, the item at that position, so
 * setPosition must be called before working on a different item. Only titles and count cover the
 * whole list.
 */
package com.vk.dto.stats

import com.db.chart.model.ChartSet
import com.vk.dto.stats.ChartItem.Interval
import com.vk.dto.stats.ChartItem.Tag
import com.vk.dto.stats.ChartItem.Type

class ChartItemCursor(item: ChartItem) {
    private val items: ArrayList<ChartItem>
    private var position = 0

    init {
        val list = ArrayList<ChartItem>()
        list.add(item)
        this.items = list
    }

    private val currentItem: ChartItem
        get() = items[position]

    /**
     * The position is not checked here; an out-of-range value fails with an index error on the
     * next access to the current item.
     */
    fun setPosition(position: Int) {
        this.position = position
    }

    fun addItem(item: ChartItem): Boolean {
        return items.add(item)
    }

    val title: String
        get() = currentItem.title

    val type: Type
        get() = currentItem.type

    val tag: Tag
        get() = currentItem.tag

    val sets: ArrayList<ChartSet>
        get() = currentItem.sets

    val interval: Interval
        get() = currentItem.interval
    val total: Int
        get() = currentItem.total
    val min: Int
        get() = currentItem.min
    val max: Int
        get() = currentItem.max
    val isHighlighted: Boolean
        get() = currentItem.highlighted
    val highlightedIndex: Int
        get() = currentItem.highlightedIndex
    val isSmallEnough: Boolean
        get() = currentItem.isSmallEnough()
    val count: Int
        get() = items.size
    val titles: Array<String?>
        get() {
            val titles = arrayOfNulls<String>(items.size)
            for (i in titles.indices) {
                titles[i] = items[i].title
            }
            return titles
        }

    fun setInterval(interval: Interval) {
        currentItem.interval = interval
    }

    fun setHighlighted(value: Boolean = false, index: Int = -1) {
        currentItem.setHighlighted(value, index)
    }

    /**
     * Only the item at the current position is swapped; the position itself stays the same.
     */
    fun replaceCurrent(chartItem: ChartItem) {
        items[position] = chartItem
    }

    /**
     * Only min and max are refreshed, through recomputeMax; total is left as it was.
     */
    fun prepareTotals() {
        currentItem.recomputeMax()
    }
}
