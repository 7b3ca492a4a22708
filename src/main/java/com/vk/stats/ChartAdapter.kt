/*
 * Adapts a list of chart cursors to a RecyclerView by choosing one of three holder types from each
 * item's chart type and wiring every new holder back to this adapter. getItemViewType maps PIE to
 * 1, DOUBLE_PIE to 2 and LINEAR to 0, and onCreateViewHolder reverses that mapping, so the two
 * must change together. Holders report local edits through onItemChanged, which makes the row
 * rebind.
 */
package com.vk.stats

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.common.animation.GridSpanLookup
import com.vk.dto.stats.ChartItem
import com.vk.dto.stats.ChartItemCursor
import com.vk.lists.ItemListAdapter
import com.vk.stats.charts.BaseChartHolder
import com.vk.stats.charts.DoublePieChartHolder
import com.vk.stats.charts.LineChartHolder
import com.vk.stats.charts.PieChartHolder
import sova.ui.holder.BaseHolder
import sova.x.ui.recyclerview.ItemFlagsProvider

class ChartAdapter : ItemListAdapter<ChartItemCursor, RecyclerView.ViewHolder>(), GridSpanLookup.ItemGrouping, BaseChartHolder.ItemChangeListener, ItemFlagsProvider {

    private val spanHelper = GridSpanLookup(this)
    var listener: BaseChartHolder.OnIntervalSelectedListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BaseHolder<ChartItemCursor>).setItem(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // view types are the ones returned by getItemViewType
        val holder = when (viewType) {
            1 -> PieChartHolder(parent)
            2 -> DoublePieChartHolder(parent)
            else -> LineChartHolder(parent)
        }
        // The listener is copied when the holder is created, so assigning listener later does not
        // reach holders that already exist.
        holder.intervalListener = listener
        holder.itemChangeListener = this
        return holder
    }

    override fun getCount() = itemCount

    override fun getItemFlags(position: Int) = spanHelper.getItemFlags(position)

    /**
     * Every position reports being grouped with the next one, and GridSpanLookup derives the item
     * flags from this.
     */
    override fun isGroupedWithNext(position: Int) = true

    /**
     * This when has no else branch, so it must cover every ChartItem.Type; a new type needs a case
     * here and in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = when (getItem(position).type) {
        ChartItem.Type.PIE -> 1
        ChartItem.Type.DOUBLE_PIE -> 2
        ChartItem.Type.LINEAR -> 0
    }

    /**
     * notifyItemChanged makes RecyclerView call onBindViewHolder again, so setItem redraws the row
     * from the updated cursor.
     */
    override fun onItemChanged(position: Int) {
        notifyItemChanged(position)
    }

    companion object
}
