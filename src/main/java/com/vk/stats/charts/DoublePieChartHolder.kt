/*
 * Draws paired bars, one pair for each entry of the cursor's first and last datasets, with each
 * value shown as a percentage of the cursor total. bind lets the base header bind first. It then
 * clears the chart view and feeds it the colors, the bars, the highest percentage and localized
 * set titles before refreshing its layout.
 */
package com.vk.stats.charts

import android.view.ViewGroup
import com.vk.dto.stats.ChartItem
import com.vk.dto.stats.ChartItemCursor
import com.vk.extensions.findViewByIdNoClick
import com.vk.stats.view.DoublePieChartView
import sova.x.R

class DoublePieChartHolder(parent: ViewGroup) : BaseChartHolder(R.layout.stats_pie_double_chart_item, parent) {
	private val chartView = itemView.findViewByIdNoClick<DoublePieChartView>(R.id.chart)

	/**
	 * This is read from itemView.resources on every access and depends on item.tag, so it only works once
	 * an item is bound.
	 */
	override val colors: IntArray
		get() = when (item.tag) {
			ChartItem.Tag.sex_age, ChartItem.Tag.reach_sex_age -> itemView.resources.getIntArray(R.array.stats_pie_double)
			else -> itemView.resources.getIntArray(R.array.stats_linear)
		}

	override fun bind(data: ChartItemCursor) {
		super.bind(data)
		chartView.clear()
		chartView.colors = colors

		// With a single set, both bars come from the same data; with no sets, first() throws
		// NoSuchElementException.
		val set1 = data.sets.first()
		val set2 = data.sets.last()

		// The loop length comes from set1, and set2 is read at the same index, so set2 needs at
		// least as many entries.
		val count = set1.size()
		val total = data.total.toFloat()
		var max = 0.0
		for (i in 0 until count) {
			var title = set1.entries[i].label
			// Two fixed age ranges become localized strings; any other label has its hyphen
			// replaced by an en dash, so "18-21" becomes "18–21".
			title = when (title) {
				"45-100" -> itemView.context.getString(R.string.stats_age_after_45)
				"12-18" -> itemView.context.getString(R.string.stats_age_before_18)
				else -> title.replace("-", "\u2013")
			}

			val first = percentOf(set1.entries[i].value, total)
			val second = percentOf(set2.entries[i].value, total)
			chartView.addBar(title, first, second)
			max = maxOf(max, maxOf(first, second))
		}
		chartView.setMaxPercent(max)

		chartView.firstTitle = localizeGender(set1.name)
		chartView.secondTitle = localizeGender(set2.name)

		chartView.shouldDrawBars = (when (data.tag) {
			// The device tags still get titles and percentages but have bar drawing turned off.
			ChartItem.Tag.reach_devices, ChartItem.Tag.devices -> false
			else -> true
		})
		chartView.refreshLayout()
	}

	private fun localizeGender(value: String) = when (value) {
		"m" -> itemView.context.getString(R.string.stats_male)
		"f" -> itemView.context.getString(R.string.stats_female)
		else -> value
	}

	/**
	 * A zero total yields 0.0 instead of dividing; value 25 with total 200 gives 12.5.
	 */
	private fun percentOf(value: Float, total: Float) = when (total) {
		0f -> 0.0
		else -> (value * 100 / total).toDouble()
	}
}
