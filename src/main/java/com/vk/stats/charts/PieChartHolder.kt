/*
 * Shows one chart item as a single pie. Each entry of the first data set becomes a slice, given as
 * its percentage of that set's sum and as its raw value; with no set or a zero sum, every
 * percentage is 0.
 */
package com.vk.stats.charts

import android.view.ViewGroup

import com.vk.dto.stats.ChartItemCursor
import com.vk.extensions.find
import com.vk.stats.view.SinglePieChartView

import sova.x.R

class PieChartHolder(parent: ViewGroup) : BaseChartHolder(R.layout.stats_pie_chart_item, parent) {
    override val colors: IntArray
        get() = itemView.resources.getIntArray(R.array.stats_pie_single)
    private val pieChart: SinglePieChartView = itemView.find(R.id.chart)

    override fun bind(item: ChartItemCursor) {
        super.bind(item)
        pieChart.clear()
        pieChart.colors = colors
        val set = item.sets.firstOrNull()
        val total = set?.sum ?: 0f
        // Example: an entry of 25 in a set summing to 200 gets 12.5 percent.
        set?.entries?.forEach { entry ->
            SinglePieChartView.addItem(pieChart, entry.label, if (total == 0f) 0.0 else (entry.value * 100f / total).toDouble(), entry.value.toDouble(), false, 0)
        }
        pieChart.refreshLayout()
    }
}
