/*
 * Draws a single pie from per-item percentages and, below it, one row per item with title, a total
 * label, a track with a filled bar, and the percent at the right edge. Items are added through
 * addItem(), which stores shortened titles and tracks the largest percentage. updateForWidth()
 * sizes the pie rectangle, bar width and view height, and onDraw() walks the segments once to draw
 * each slice and its row together. Slice colours cycle through the inherited colors list by index.
 */
package com.vk.stats.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import me.brasavel.appkit.utils.Dimens
import sova.x.Density
import sova.x.R

class SinglePieChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ChartView2(context, attrs, defStyleAttr) {
	private var barMaxWidth: Int = 0
	/**
	 * Largest percentage added since clear(); onDraw() checks it against 80 to decide whether bars
	 * get extra length.
	 */
	private var maxPercent: Double = 0.toDouble()
	private val textBounds = Rect()
	private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)

	private val segments = ArrayList<Segment>()

	/**
	 * Row count captured at the last clear(); shouldRequestLayout() reports a layout need when the
	 * count changed.
	 */
	private var lastSegmentCount: Int = 0

	init {
		textPaint.color = ContextCompat.getColor(context, R.color.overlay)
	}

	fun clear() {
		lastSegmentCount = segments.size
		segments.clear()
		maxPercent = 0.0
	}

    override fun shouldRequestLayout() = lastSegmentCount != segments.size

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val count = segments.size
		// Slices follow one another from 12 o'clock; each sweep is negative, so they run
		// counter-clockwise.
		var startAngle = -90f

		for (barIndex in 0 until count) {
			val pack = segments[barIndex]

			// Index modulo list size reuses colours; with three colours the fourth slice gets the
			// first.
			val color = if (colors != null) colors!![barIndex % colors!!.size] else -1

			// 100 percent maps to a full turn; 20% sweeps -72°.
			val angle = (-360.0 * pack.percentage / 100).toFloat()
			piePaint.color = color
			canvas.drawArc(pieRect, startAngle, angle, true, piePaint)
			canvas.drawArc(pieRect, startAngle, angle, true, piePaintStroke)
			startAngle += angle

			val y = (pieAreaHeight + barIndex.toFloat() * rowHeight).toInt()
			val textHeight = normalTextPaint.descent() + normalTextPaint.ascent()
			// descent + ascent is negative, so this baseline vertically centres the title within
			// the row.
			val textY = y + (rowHeight / 2 - textHeight / 2f).toInt()
			val barX = (horizontalPadding + titleColumnWidth + percentColumnWidth + barStartGap).toFloat()
			val barY = (y + rowHeight / 2 - barHeight / 2).toFloat()

			canvas.drawText(pack.title, 0, pack.title.length, horizontalPadding.toFloat(), textY.toFloat(), normalTextPaint)

			secondaryTextPaint.getTextBounds(pack.totalTitle, 0, pack.totalTitle.length, textBounds)
			val textRight = (textBounds.width() + textBounds.left).toFloat()

			// Right-aligns the total label against the end of the percent column, on the bar's
			// bottom line.
			canvas.drawText(pack.totalTitle, horizontalPadding + titleColumnWidth + percentColumnWidth - textRight, barY + barHeight, secondaryTextPaint)

			genericRect.set(barX, barY, barX + barMaxWidth, barY + barHeight)
			// Draws the full-width track first in the overlay colour so the coloured bar painted
			// next lies over it.
			canvas.drawRoundRect(genericRect, cornerRadius.toFloat(), cornerRadius.toFloat(), textPaint)
			barPaint.color = color
			var percent = pack.percentage
			// When no item reaches 80%, every bar gets 10 extra percentage points; 50% then fills
			// 60% of the track.
			if (maxPercent < 80.0) {
				percent += 10.0
			}
			var width = (percent * barMaxWidth / 100).toInt()
			// Very small values still show a bar at least as wide as it is tall.
			if (width < barHeight) {
				width = barHeight
			}
			genericRect.set(barX, barY, barX + width, barY + barHeight)
			canvas.drawRoundRect(genericRect, cornerRadius.toFloat(), cornerRadius.toFloat(), barPaint)

			secondaryTextPaint.getTextBounds(pack.percentTitle, 0, pack.percentTitle.length, textBounds)
			val percentTextX = (textBounds.width() + textBounds.left).toFloat()
			// The percent label is right-aligned to the view width minus padding.
			canvas.drawText(pack.percentTitle, viewWidth - percentTextX - horizontalPadding, barY + barHeight, secondaryTextPaint)
		}
	}

	override fun updateForWidth(width: Int) {
		// Example: a 360 dp wide view leaves 360 − 32 − 124 − 36 − 40 − 16 = 112 dp of track.
		barMaxWidth = width - horizontalPadding * 2 - titleColumnWidth - percentColumnWidth - rightMargin - columnGap * 2

		val strokeWidth = piePaintStroke.strokeWidth
		val size = ChartView2.defaultSize + strokeWidth
		val left = (width - size) / 2f
		// The pie is centred horizontally; its rectangle grows by the stroke width and moves up by
		// half of it.
		pieRect.set(left, pieMargin - strokeWidth / 2f, left + size, pieMargin + size - strokeWidth / 2f)

		viewWidth = width
		// One rowHeight per segment below the pie area; three segments add 132 dp.
		viewHeight = (pieAreaHeight + rowHeight * segments.size).toInt()
	}

	class Segment(
			val percentage: Double,
			val title: CharSequence,
			val percentTitle: String,
			val totalTitle: String) {
		override fun equals(other: Any?): Boolean {
			if (this === other)
				return true

			if (other is SinglePieChartView.Segment) {
				if (percentage.compareTo(other.percentage) != 0)
					return false

				if (title != other.title)
					return false

				if (percentTitle != other.percentTitle)
					return false

				return totalTitle == other.totalTitle
			}
			return false
		}

		override fun hashCode(): Int {
			var result: Int
			var temp: Long
			temp = java.lang.Double.doubleToLongBits(percentage)
			result = (temp xor temp.ushr(32)).toInt()
			result = 31 * result + title.hashCode()
			result = 31 * result + percentTitle.hashCode()
			result = 31 * result + totalTitle.hashCode()
			return result
		}

		override fun toString(): String {
			return "Pack(percentage=$percentage, title=$title, percentTitle=$percentTitle, totalTitle=$totalTitle)"
		}
	}

	companion object {
		private val rowHeight = Dimens.dp(44f)
		private val barHeight = Dimens.dp(8f)
		private val columnGap = Dimens.dp(8f)
		private val cornerRadius = Dimens.dp(6f)
		private val percentColumnWidth = Dimens.dp(36f)
		private val barStartGap = Dimens.dp(8f)
		private val titleColumnWidth = Dimens.dp(124f)
		private val rightMargin = Dimens.dp(40f)
		private val horizontalPadding = Dimens.dp(16f)
		private val pieMargin = Dimens.dp(12f).toFloat()
		private val pieTextGap = Dimens.dp(12f)
		/**
		 * Rows begin right below the pie at this height.
		 */
		private val pieAreaHeight = (pieMargin + ChartView2.defaultSize + pieTextGap).toInt()

		/**
		 * Inserting at the current size appends the item, so rows and slices keep call order.
		 */
		@JvmStatic fun addItem(view: SinglePieChartView, title: String, percentage: Double, viewDur: Double, isWC: Boolean, index: Int) {
			val i = view.segments.size
			// Titles are shortened once here to the title column width, as updateForWidth() does
			// not shorten them again.
			val text = view.ellipsizeText(title, titleColumnWidth.toFloat())
			val percent = view.df.format(percentage)
			val density = Density.formatNumber(viewDur.toInt())
			val totalTitle = density.toString()
			val segment = Segment(percentage, text, percent, totalTitle)
			view.segments.add(i, segment)
			// Keeps maxPercent as the largest value since clear(), which resets it to 0.
			if (percentage > view.maxPercent) {
				view.maxPercent = percentage
			}
		}
	}
}
