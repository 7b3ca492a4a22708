/*
 * Provides the shared header of a chart row: a title that can open a left popup of alternative
 * datasets, and a spinner label that opens a right popup of time intervals. bind fills both menus
 * from the cursor. The click handlers set up in init write the choice back into the bound item,
 * then notify intervalListener or itemChangeListener. Right menu ids are Interval ordinals and
 * left menu ids are indices into the titles, so the handlers turn ids straight back into values. A
 * subclass such as DoublePieChartHolder supplies colors and calls super.bind before drawing its
 * chart.
 */
package com.vk.stats.charts

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import com.vk.dto.stats.ChartItem
import com.vk.dto.stats.ChartItemCursor
import com.vk.extensions.findViewByIdNoClick
import sova.ui.holder.BaseHolder
import sova.x.R

abstract class BaseChartHolder(layoutRes: Int, parent: ViewGroup) : BaseHolder<ChartItemCursor>(layoutRes, parent),
	View.OnClickListener {
	private val titleView = itemView.findViewByIdNoClick<TextView>(R.id.title)
	val spinnerView = itemView.findViewByIdNoClick<TextView>(R.id.spinner)
	private val rightMenu: PopupMenu
	private val leftMenu: PopupMenu
	private val arrowDrawable: Drawable
	/**
	 * Both listeners are assigned by the owning adapter after construction; while null, a
	 * selection still updates the item but nobody is told.
	 */
	var intervalListener: OnIntervalSelectedListener? = null
	var itemChangeListener: ItemChangeListener? = null

	abstract val colors: IntArray

	init {
		val context = parent.context
		rightMenu = PopupMenu(context, itemView.findViewByIdNoClick(R.id.right_anchor), Gravity.END)
		leftMenu = PopupMenu(context, itemView.findViewByIdNoClick(R.id.left_anchor), Gravity.START)

		rightMenu.setOnMenuItemClickListener { item ->
			spinnerView.text = item.title
			// bind adds each menu item with an Interval ordinal as its id, so indexing values()
			// turns, for example, week's ordinal back into Interval.week.
			val interval = ChartItem.Interval.values()[item.itemId]
			// Picking the interval already shown only updates the label; the listener fires only
			// on a real change.
			if (this.item.interval !== interval) {
				this.item.setInterval(interval)
				intervalListener?.onIntervalSelected(this.item, layoutPosition)
			}
			true
		}

		spinnerView.setOnClickListener(this)
		spinnerView.setCompoundDrawablesWithIntrinsicBounds(
			null,
			null,
			createArrowDrawable(R.color.header_blue),
			null
		)
		// The gray arrow is built once and reused on every bind for the title. The spinner's blue
		// arrow is set only here because the spinner always has a menu.
		arrowDrawable = createArrowDrawable(R.color.caption_gray)

		leftMenu.setOnMenuItemClickListener { menuItem ->
			item.setPosition(menuItem.itemId)
			itemChangeListener?.onItemChanged(layoutPosition)
			true
		}
	}

	/**
	 * The index wraps around, so with 5 colors index 7 picks colors[2]; an empty array makes the
	 * remainder throw ArithmeticException.
	 */
	protected fun pickColor(index: Int) = colors[index % colors.size]

	override fun bind(data: ChartItemCursor) {
		titleView.text = data.title
		// Holders are reused across rows with different tags, so the menu is rebuilt on every
		// bind.
		rightMenu.menu.clear()
		when (data.tag) {
			ChartItem.Tag.reach, ChartItem.Tag.visitors, ChartItem.Tag.subscribers, ChartItem.Tag.feedback -> {
				rightMenu.menu.add(0, ChartItem.Interval.day.ordinal, 0, R.string.stats_range_by_days)
				rightMenu.menu.add(0, ChartItem.Interval.week.ordinal, 0, R.string.stats_range_by_weeks)
				rightMenu.menu.add(0, ChartItem.Interval.month.ordinal, 0, R.string.stats_range_by_months)
			}
			// These tags offer no per-day option.
			ChartItem.Tag.sex_age, ChartItem.Tag.reach_sex_age -> {
				rightMenu.menu.add(0, ChartItem.Interval.week.ordinal, 0, R.string.stats_by_week)
				rightMenu.menu.add(0, ChartItem.Interval.month.ordinal, 0, R.string.stats_by_month)
			}
			else -> {
				rightMenu.menu.add(0, ChartItem.Interval.day.ordinal, 0, R.string.stats_period_today)
				rightMenu.menu.add(0, ChartItem.Interval.week.ordinal, 0, R.string.stats_period_week)
				rightMenu.menu.add(0, ChartItem.Interval.month.ordinal, 0, R.string.stats_period_month)
				rightMenu.menu.add(0, ChartItem.Interval.all.ordinal, 0, R.string.stats_period_total)
			}
		}

		// If the item's interval is not offered for its tag, for example day for sex_age, findItem
		// returns null and the spinner shows no text.
		val menuItem = rightMenu.menu.findItem(data.interval.ordinal)
		spinnerView.text = menuItem?.title

		// Process left menu
		val count = data.count
		// The title shows an arrow and is clickable only when there are at least two datasets;
		// with 0 or 1, the drawable and listener are removed.
		val hasMore = count > 1
		val drawable = if (hasMore) arrowDrawable else null
		val tapListener = if (hasMore) this else null
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
		titleView.setOnClickListener(tapListener)
		// The left menu is cleared even when there is nothing to add, so titles from a previously
		// bound row cannot remain.
		leftMenu.menu.clear()
		if (hasMore) {
			val titles = data.titles
			for (i in titles.indices) {
				leftMenu.menu.add(0, i, 0, titles[i])
			}
		}
	}

	override fun onClick(v: View) {
		// One listener serves both views; the clicked view is matched against each of them.
		when (v) {
			spinnerView -> rightMenu.show()
			titleView -> leftMenu.show()
		}
	}

	private fun createArrowDrawable(@ColorRes color: Int): Drawable {
		val drawable =
			DrawableCompat.wrap(VectorDrawableCompat.create(itemView.resources, R.drawable.ic_spinner_arrow_16, null)?.apply { mutate() } as Drawable)
		DrawableCompat.setTint(drawable, ContextCompat.getColor(itemView.context, color))
		// SRC_IN keeps the arrow's shape but replaces its color with the tint.
		DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN)
		return drawable
	}

	interface OnIntervalSelectedListener {
		fun onIntervalSelected(cursor: ChartItemCursor, pos: Int)
	}

	interface ItemChangeListener {
		fun onItemChanged(pos: Int)
	}
}
