/*
 * Shows one chart item as a list row: a smoothed line chart with one line per data set, a checkbox
 * per line that hides or shows it, and a tap tooltip with per-line values. The constructor wires
 * touch handling and static chart styling once. bind() rebuilds the tooltip rows, line styles and
 * checkboxes for each item, in set order, so row i, checkbox i and set i all share index i. A
 * single tap reaches onChartTouch, which picks the tapped column, fills the tooltip rows through
 * createArrowDrawable and shows the tooltip next to the column.
 */
package com.vk.stats.charts

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.widget.AppCompatCheckBox
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.db.chart.model.LineSet
import com.db.chart.tooltip.Tooltip
import com.db.chart.view.LineChartView
import com.vk.common.view.DashedLineView
import com.vk.dto.stats.ChartItemCursor
import com.vk.extensions.DensityUtils
import com.vk.extensions.find
import com.vk.stats.LabelsFormat

import sova.x.Density
import sova.x.R
import me.brasavel.appkit.utils.Views
import sova.app.utils.L

class LineChartHolder(parent: ViewGroup) : BaseChartHolder(R.layout.stats_linear_chart_item, parent) {
    override val colors: IntArray
        get() = itemView.resources.getIntArray(R.array.stats_linear)
    val chart: LineChartView = itemView.find(R.id.chart)
    val checkboxes: LinearLayout = itemView.find(R.id.checkboxesLayout)
    /**
     * Index of the column whose tooltip is open, or -1 when none is; onChartTouch uses it so that
     * a second tap on the same column closes the tooltip.
     */
    private var selectedIndex = -1
    private val tooltip = Tooltip(parent.context)
    /**
     * Both sizes are density-scaled, so they equal 2.2dp and 1.8dp in pixels; they are used only
     * for the dots drawn when the item allows them.
     */
    private val pointSize = itemView.resources.displayMetrics.density * 2.2f
    private val lineWidth = itemView.resources.displayMetrics.density * 1.8f

    init {
        val detector = GestureDetector(parent.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                onChartTouch(this@LineChartHolder, e)
                return true
            }
        })


        // Every event goes to the detector and the listener returns true, so the chart view gets
        // no touch events of its own; only a completed single tap reaches onChartTouch.
        chart.setOnTouchListener(View.OnTouchListener { _, event ->
            detector.onTouchEvent(event)

            true
        })

        chart.setLabelsFormat(LabelsFormat())
        chart.setLabelsColor(ContextCompat.getColor(chart.context, R.color.caption_gray))
        chart.setLabelsSize(DensityUtils.dpToPx(chart.resources, 12f))
        chart.setAxisColor(ContextCompat.getColor(chart.context, R.color.background_blue))
        chart.setAxisThickness(DensityUtils.dpToPx(chart.resources, 0.5f).toFloat())
        chart.setXAxis(true)
        chart.setYAxis(true)
        chart.setBorderSpacing(DensityUtils.dpToPx(chart.resources, 10f).toFloat())
        chart.d(DensityUtils.dpToPx(chart.resources, 8f))
        chart.e(DensityUtils.dpToPx(chart.resources, 5f))
        // A tap on the row outside the chart closes any open tooltip.
        itemView.setOnClickListener {
            chart.dismissTooltips()
        }
    }

    override fun bind(item: ChartItemCursor) {
        super.bind(item)
        // The holder is reused across items, so sets, tooltips, checkboxes and tooltip rows from
        // the previous bind are cleared before new ones are built.
        chart.clearSets()
        chart.dismissTooltips()
        checkboxes.removeAllViews()
        val sets = item.sets
        tooltip.removeAllViews()
        val layout = LinearLayout(itemView.context)
        val padding = DensityUtils.dpToPx(layout.resources, 2f)
        val paddingVertical = DensityUtils.dpToPx(layout.resources, 11f)
        layout.setBackgroundResource(R.drawable.stats_tooltip_background)
        // The bottom padding is 2dp larger than the top: 11dp on top and 13dp at the bottom.
        layout.setPadding(padding, paddingVertical, padding, paddingVertical + padding)
        layout.orientation = LinearLayout.VERTICAL
        layout.setOnClickListener { chart.dismissTooltips() }
        val inflater = LayoutInflater.from(itemView.context)
        // Builds one tooltip row per set, in set order; createArrowDrawable relies on row i
        // belonging to set i.
        for (i in 0..sets.size - 1) {
            val color = pickColor(i)
            val line = sets[i]
            val v = inflater.inflate(R.layout.stats_tooltip_item, null)
            // mutate() gives this row's indicator its own drawable state, so the color filter does
            // not spread to indicators inflated from the same resource.
            v.find<View>(R.id.indicator).background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            val name = v.find<TextView>(R.id.name)
            name?.text = line.name
            layout.addView(v)
            // The row was inflated without a parent, so it has layout params only after addView
            // has given it defaults.
            val params = v.layoutParams
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = DensityUtils.dpToPx(itemView.resources, 24f)
        }
        tooltip.addView(layout)
        // With no sets, the tooltip keeps an empty layout, no lines or checkboxes are added, and
        // the axis range is left unset.
        if (item.sets.isEmpty()) return
        for (i in 0..item.sets.size - 1) {
            val color = pickColor(i)
            val dotsStrokeColor = color
            val dotsInnerColor = Color.WHITE
            // The fill fades from the line color at alpha 100 down to fully transparent white.
            val gradientColorStart = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color))
            val gradientColorEnd = Color.argb(0, 0xff, 0xff, 0xff)
            // Every set must really be a LineSet; any other type makes this cast throw.
            val line = item.sets[i] as LineSet
            line.setColor(color).setSmooth(true).setThickness(DensityUtils.dpToPx(itemView.resources, 1.5f).toFloat()).endAt(item.sets[i].entries.size)
                    .setGradientFill(intArrayOf(gradientColorStart, gradientColorEnd), null)
            if (item.isSmallEnough) {
                line.setDotsRadius(pointSize).setDotsColor(dotsInnerColor).setDotsStrokeColor(dotsStrokeColor).setDotsStrokeThickness(lineWidth)
            }
            // Every line starts visible, so each checkbox below starts checked.
            item.sets[i].isVisible = true
            this.chart.addSet(item.sets[i])

            val checkbox = AppCompatCheckBox(itemView.context)
            // The checkbox is added before its layout params are read further down, because it
            // only has params once it has a parent.
            checkboxes.addView(checkbox)
            checkbox.setTextColor(ContextCompat.getColor(checkbox.context, R.color.muted_black))
            checkbox.textSize = 15f
            checkbox.includeFontPadding = false
            checkbox.text = line.name
            val drawable = GradientDrawable()
            val indicatorSize = DensityUtils.dpToPx(checkbox.resources, 12f)
            drawable.setSize(indicatorSize, indicatorSize)
            drawable.setColor(Color.WHITE)
            drawable.shape = GradientDrawable.OVAL
            // The white 12dp oval becomes the check indicator, and the tint list below colors it:
            // gray when unchecked, the line's color when checked.
            checkbox.setButtonDrawable(drawable)

            val nonChecked = 0xFFC4C8CC.toInt()
            CompoundButtonCompat.setButtonTintList(checkbox, ColorStateList(arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
            ), intArrayOf(
                    nonChecked,
                    color
            )))

            val padding = DensityUtils.dpToPx(checkbox.resources, 22f)
            val padding2 = DensityUtils.dpToPx(checkbox.resources, 12f)
            checkbox.setPadding(padding, padding2, 0, DensityUtils.dpToPx(checkbox.resources, 12f))
            val width = checkbox.resources.configuration.screenWidthDp
            // On screens wider than 924dp with at least two sets, each checkbox is 48dp tall and
            // at most half the screen wide; otherwise it is 44dp tall and at most the full screen
            // width.
            if (width > 924 && item.sets.size >= 2) {
                checkbox.maxWidth = DensityUtils.dpToPx(checkbox.resources, width / 2f)
                val params = checkbox.layoutParams
                params.height = DensityUtils.dpToPx(checkbox.resources, 48f)
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                checkbox.layoutParams = params
            } else {
                checkbox.maxWidth = DensityUtils.dpToPx(checkbox.resources, width.toFloat())
                val params = checkbox.layoutParams
                params.height = DensityUtils.dpToPx(checkbox.resources, 44f)
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                checkbox.layoutParams = params
            }
            checkbox.isChecked = item.sets[i].isVisible
            val checkIndex = i
            checkbox.setOnCheckedChangeListener { button, checked ->
                try {
                    val index = checkIndex
                    this@LineChartHolder.chart.dismissTooltips()
                    if (checked) {
                        // Inserting at the checkbox index fails when that index is past the end of
                        // the chart's data, so the line is appended in that case. Example: sets
                        // 0–2 with 0 and 1 hidden leave data [2]; rechecking 1 inserts at index 1
                        // to give [2, 1].
                        if (!this@LineChartHolder.chart.getData().contains(line)) {
                            if (index > this@LineChartHolder.chart.getData().size) {
                                this@LineChartHolder.chart.getData().add(line)
                            } else {
                                this@LineChartHolder.chart.getData().add(index, line)
                            }
                        }
                        item.setHighlighted(false)
                    } else {
                        // The chart always keeps at least one line: unchecking the last visible
                        // one sets the box back to checked and changes nothing else.
                        if (this@LineChartHolder.chart.getData().size == 1) {
                            checkbox.isChecked = true
                            return@setOnCheckedChangeListener
                        }

                        this@LineChartHolder.chart.getData().remove(line)
                    }
                    item.sets[index].isVisible = checked
                    // prepareTotals is called before item.min and item.max are read, so the axis
                    // range uses the new set of visible lines.
                    item.prepareTotals()
                    val colorRes = if (checked) R.color.muted_black else R.color.caption_gray
                    checkbox.setTextColor(ContextCompat.getColor(checkbox.context, colorRes))
                    var right = item.max
                    // The range is kept non-empty: with min = max = 5, the axis runs from 5 to 6.
                    if (right <= item.min) {
                        right = item.min + 1
                    }
                    this@LineChartHolder.chart.notifyDataChanged()
                    this@LineChartHolder.chart.setAxisRange(item.min, right).show()
                } catch (e: Exception) {
                    L.d(e)
                }
            }
            val checkIndex2 = checkIndex
            checkbox.setOnLongClickListener {
                try {
                    val index = checkIndex2
                    // Checkboxes were added in set order after removeAllViews, so child index
                    // matches set index.
                    val box: CheckBox = checkboxes.getChildAt(index) as CheckBox
                    // The pressed line is checked first, so it stays in the chart while the loop
                    // below unchecks the others.
                    box.isChecked = true
                    // Toggles the item's highlight on this line. When highlight turns on, every
                    // other box is unchecked and its listener removes that line. When it turns
                    // off, every box is checked again, and the check listener also clears the
                    // highlight.
                    item.setHighlighted(!item.isHighlighted, index)
                    for (j in 0..checkboxes.childCount - 1) {
                        val checkboxInner = checkboxes.getChildAt(j) as CheckBox
                        if (j != index) {
                            checkboxInner.isChecked = !item.isHighlighted || item.highlightedIndex == j
                        }
                    }
                } catch (e: Exception) {
                    L.d(e)
                }
                true
            }
        }
        // Computes the first axis range from all sets, which are all visible at this point, using
        // the same min+1 rule as the checkbox listener.
        item.prepareTotals()
        var right = item.max
        if (right <= item.min) {
            right = item.min + 1
        }
        chart.setAxisRange(item.min, right).setTopSpacing(DensityUtils.dpToPx(itemView.resources, 12f).toFloat()).show()
    }

    // Fills the tooltip rows with the values of the visible lines at the given point
    private fun createArrowDrawable(index: Int) {
        // Row i is matched to set i. Hidden sets' rows are collapsed, and visible rows show that
        // set's value at column index, formatted as a count.
        val sets = (item as ChartItemCursor).sets
        val layout = tooltip.getChildAt(0) as ViewGroup
        for (i in 0..layout.childCount - 1) {
            val line = sets[i]
            if (line.isVisible) {
                layout.getChildAt(i).visibility = View.VISIBLE
                val counter = line.getValue(index)
                layout.getChildAt(i).find<TextView>(R.id.counter)?.apply {
                    text = Density.formatCount(counter.toLong())
                }
            } else {
                layout.getChildAt(i).visibility = View.GONE
            }
        }
    }

    companion object {
        // Shows the tooltip for the tapped point column, or hides it on a second tap
        fun onChartTouch(holder: LineChartHolder, event: MotionEvent) {
            // Only the tap's x coordinate is tested, by checking it against each region at that
            // region's own vertical center, so a tap anywhere in a column hits it. The matched
            // bounds are shifted by the row's left and top padding. If there are no regions,
            // nothing happens.
            val regions = holder.chart.getRegions()
            if (regions.size > 0) {
                for (i in 0..regions.size - 1) {
                    for (j in 0..regions[0].size - 1) {
                        val r = regions[i][j]
                        if (r.contains(event.x.toInt(), r.bounds.centerY())) {
                            val bounds = Rect(
                                    r.bounds.left - holder.itemView.paddingLeft,
                                    r.bounds.top - holder.itemView.paddingTop,
                                    r.bounds.right - holder.itemView.paddingLeft,
                                    r.bounds.bottom - holder.itemView.paddingTop)
                            // A repeat tap on the open column closes the tooltip and resets the
                            // selection to none.
                            if (holder.selectedIndex == j) {
                                holder.chart.dismissTooltips()
                                holder.selectedIndex = -1
                                return
                            }
                            holder.selectedIndex = j
                            val width = holder.chart.width
                            holder.chart.dismissTooltips()
                            holder.createArrowDrawable(j)
                            val tooltipBounds = Rect()
                            val tooltipWidth = DensityUtils.dpToPx(holder.itemView.resources, 200f)
                            tooltipBounds.top = DensityUtils.dpToPx(holder.itemView.resources, 12f)
                            // The tooltip goes 8dp right of the column if more than 200dp remain
                            // to the chart's right edge, otherwise 200dp to its left. Example:
                            // with width 1000px, left 900px and 200dp equal to 400px, 100 < 400,
                            // so left becomes 500px.
                            tooltipBounds.left = if (width - bounds.left > tooltipWidth)
                                bounds.left + DensityUtils.dpToPx(holder.itemView.resources, 8f)
                            else
                                bounds.left - tooltipWidth
                            tooltipBounds.right = bounds.left + DensityUtils.dpToPx(holder.itemView.resources, 250f)
                            tooltipBounds.bottom = tooltipBounds.top + DensityUtils.dpToPx(holder.itemView.resources, 300f)
                            holder.tooltip.setBounds(tooltipBounds, 0f)
                            holder.chart.showTooltip(holder.tooltip, false)
                            // The tooltip starts fully transparent and is then faded in by
                            // Views.setVisibility with a duration of 200.
                            holder.tooltip.alpha = 0f
                            Views.setVisibility(holder.tooltip, View.VISIBLE, true, 200)
                            // Adds a dashed vertical marker as tall as the chart, 2dp wide, placed
                            // 2dp right of the column's left edge.
                            val view = DashedLineView(holder.itemView.context, null, 0, 0)
                            holder.chart.addView(view)
                            val dashMargins = view.layoutParams as ViewGroup.MarginLayoutParams
                            dashMargins.height = holder.chart.height
                            dashMargins.width = DensityUtils.dpToPx(holder.itemView.resources, 2f)
                            dashMargins.bottomMargin = DensityUtils.dpToPx(holder.itemView.resources, 20f)
                            dashMargins.topMargin = DensityUtils.dpToPx(holder.itemView.resources, 8f)
                            dashMargins.leftMargin = bounds.left + DensityUtils.dpToPx(holder.itemView.resources, 2f)
                            return
                        }
                    }
                }
                // A tap that hits no column closes the tooltip.
                holder.chart.dismissTooltips()
            }
        }
    }
}
