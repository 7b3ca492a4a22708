/*
 * Draws two totals as consecutive pie slices with a centred value and coloured legend under each
 * half, then optionally one row per item with two horizontal percentage bars. Callers feed data
 * through clear() and addBar(); addBar() accumulates both totals that onDraw() turns into slice
 * angles, while updateForWidth() derives the pie rectangle, bar width, view height and shortened
 * titles from the width. clear() records the old row count so shouldRequestLayout() can report a
 * row-count change. Colours come from the first two entries of the inherited colors list, with
 * fallbacks when it is missing or short.
 */
package com.vk.stats.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import com.vk.extensions.DensityUtils
import me.brasavel.appkit.utils.Dimens
import sova.x.R

class DoublePieChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ChartView2(context, attrs, defStyleAttr) {
	private var halfWidth: Int = 0
	private var quarterWidth: Int = 0
	private var pieRadius: Int = 0
	private var barMaxWidth: Int = 0

	/**
	 * Row count captured at the last clear(), before the list is emptied; shouldRequestLayout()
	 * compares it with the current count.
	 */
	private var lastBarCount: Int = 0
	/**
	 * Sums of every addBar() percentage per series, on a 0–100 scale where 100 is a full circle.
	 */
	private var firstTotal: Double = 0.toDouble()
	private var secondTotal: Double = 0.toDouble()

	private var firstTotalText: String? = null
	private var secondTotalText: String? = null

	private val textBounds = Rect()
	private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val dividerPaint = Paint()

	private val firstPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val secondPaint = Paint(Paint.ANTI_ALIAS_FLAG)

	private val bars = ArrayList<DoublePieChartView.Segment>()

	/**
	 * Bar length denominator: a bar of this percentage spans the full barMaxWidth; clear() resets
	 * it to 100.
	 */
	private var maxPercent = 100.0

	var firstTitle: String = ""
	var secondTitle: String = ""

	/**
	 * Changing this only takes effect on height at the next updateForWidth(), since it also
	 * decides whether bar rows add to viewHeight.
	 */
	var shouldDrawBars: Boolean
		get() = drawBars
		@JvmName("setShouldDrawBars")set(drawBars) { this.drawBars = drawBars }

	private var drawBars = true

	init {
		textPaint.color = ContextCompat.getColor(context, R.color.muted_black)
		textPaint.textSize = DensityUtils.dpToPx(context.resources, 20f).toFloat()
		textPaint.textAlign = Paint.Align.LEFT
		dividerPaint.color = 0xFFE0E0E0.toInt()
	}

	fun setMaxPercent(p: Double) {
		maxPercent = p
	}

	/**
	 * Keeps titles and totals consistent with an empty list, so a following addBar() sequence
	 * starts summing from zero.
	 */
	fun clear() {
		lastBarCount = bars.size
		bars.clear()
		firstTitle = ""
		secondTitle = ""
		maxPercent = 100.0

		firstTotal = 0.0
		secondTotal = 0.0
	}

	override fun shouldRequestLayout() = lastBarCount != bars.size

	/**
	 * Both totals grow with every call and are only reset by clear(), so adding the same rows
	 * twice doubles the pie slices.
	 */
	fun addBar(title: String, percentage: Double, percentage2: Double) {
		firstTotal += percentage
		secondTotal += percentage2
		val percent1 = df.format(percentage)
		val percent2 = df.format(percentage2)

		bars.add(DoublePieChartView.Segment(title, percentage, percentage2, percent1, percent2))
	}

	/**
	 * Draws one rounded bar in the lower half of its row, with its label just past the right end;
	 * zeroBar 0 puts the bar above the row's midline, any other value below it.
	 */
	private fun drawPercentBar(canvas: Canvas, paint: Paint, percentage: Double, text: String, y: Int, zeroBar: Int) {
		val x = (horizontalPadding + pieRadius + lineSpacing).toFloat()
		// Example: the first bar's top sits pieInset/2 + barHeight (6 + 8 dp) above the midline,
		// so it ends 6 dp above it; the second starts 6 dp below it.
		val yOffset = (barRowHeight / 2 + if (zeroBar == 0) -(pieInset / 2 + barHeight).toInt() else pieInset / 2).toFloat()

		val zeroBarY = y + yOffset
		var width: Int
		// Zero percentage or zero maxPercent skip the division and get a dot-sized bar of
		// barHeight. Example: 30% with maxPercent 60 and barMaxWidth 200 px gives 100 px.
		if (maxPercent != 0.0 && percentage != 0.0) {
			width = (percentage * barMaxWidth / maxPercent).toInt()
			if (width < barHeight) {
				width = barHeight.toInt()
			}
		} else {
			width = barHeight.toInt()
		}

		genericRect.set(x, zeroBarY, x + width, zeroBarY + barHeight)
		canvas.drawRoundRect(genericRect, barCornerRadius.toFloat(), barCornerRadius.toFloat(), paint)

		canvas.drawText(text, x + width + barLabelGap, zeroBarY + barHeight, secondaryTextPaint)
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// Legend dots and bars use the same colours as the two pie slices below, first entry or
		// -1, second entry or opaque black.
		firstPaint.color = colors?.firstOrNull() ?: -1
		secondPaint.color = colors?.getOrNull(1) ?: 0xFF000000.toInt()

		firstTotalText = df.format(firstTotal)
		secondTotalText = df.format(secondTotal)
		// A negative sweep draws counter-clockwise from 12 o'clock; 25% gives -90°, so the first
		// slice runs from -90° to -180°.
		var angle = (-360.0 * firstTotal / 100).toFloat()

		piePaint.color = colors?.firstOrNull() ?: -1
		canvas.drawArc(pieRect, -90f, angle, true, piePaint)
		// The outline stroke is skipped for a near-zero total, leaving no stroke line where no
		// slice is visible.
		if (firstTotal > 0.001) {
			canvas.drawArc(pieRect, -90f, angle, true, piePaintStroke)
		}

		val angel2 = (-360.0 * secondTotal / 100).toFloat()
		piePaint.color = colors?.getOrNull(1) ?: 0xFF000000.toInt()
		// The second slice begins where the first ended; with 25% and 40% it starts at -180° and
		// sweeps -144°.
		canvas.drawArc(pieRect, -90f + angle, angel2, true, piePaint)
		if (secondTotal > 0.001) {
			canvas.drawArc(pieRect, -90f + angle, angel2, true, piePaintStroke)
		}

		var text = firstTotalText
		if (text != null) {
			textPaint.getTextBounds(text, 0, text.length, textBounds)
			// Centres the first total over the left quarter; subtracting textBounds.left corrects
			// for glyph side bearing.
			canvas.drawText(text, quarterWidth - textBounds.width() / 2f - textBounds.left, percentTextY, textPaint)
		}

		text = secondTotalText
		if (text != null) {
			textPaint.getTextBounds(text, 0, text.length, textBounds)
			canvas.drawText(text, halfWidth + quarterWidth - textBounds.width() / 2f - textBounds.left, percentTextY, textPaint)
		}

		// Vertical divider at the centre, separating the two legend halves below the pie area.
		canvas.drawLine(halfWidth.toFloat(), pieAreaHeight.toFloat(), halfWidth.toFloat(), (pieAreaHeight + dividerHeight).toFloat(), dividerPaint)

		secondaryTextPaint.textSize = secondaryTextSize
		secondaryTextPaint.getTextBounds(firstTitle, 0, firstTitle.length, textBounds)
		val firstTitleX = quarterWidth + titleGap - textBounds.width() / 2f - textBounds.left

		canvas.drawText(firstTitle, firstTitleX, titleTextY, secondaryTextPaint)
		// The dot sits left of the title, one gap plus its radius away, vertically aligned with
		// the text using the measured bounds.
		canvas.drawCircle(firstTitleX - dotRadius - titleGap, titleTextY - dotRadius + textBounds.bottom / 2f, dotRadius, firstPaint)

		secondaryTextPaint.getTextBounds(secondTitle, 0, secondTitle.length, textBounds)
		// Centred over the right quarter; the later + titleGap in drawText pushes the text right
		// so the dot fits between.
		val secondTitleX = quarterWidth + halfWidth + titleGap - textBounds.width() / 2f - textBounds.left - titleGap
		canvas.drawText(secondTitle, secondTitleX + titleGap, titleTextY, secondaryTextPaint)
		canvas.drawCircle(secondTitleX - dotRadius, titleTextY - dotRadius + textBounds.bottom / 2f, dotRadius, secondPaint)

		// Restored before bar rows, because drawPercentBar() labels use the same paint at the
		// smaller size.
		secondaryTextPaint.textSize = normalTextSize
		if (!drawBars) {
			return
		}

		val count = bars.size
		for (barIndex in 0 until count) {
			val bar = bars[barIndex]

			// Rows start at chartTop and are barRowHeight apart, matching the height set in
			// updateForWidth().
			val y = (chartTop + barIndex.toFloat() * barRowHeight).toInt()
			val textHeight = normalTextPaint.descent() + normalTextPaint.ascent()
			// descent + ascent is negative, so subtracting half of it places the baseline that
			// vertically centres the title in the row.
			val textY = y + (barRowHeight / 2 - textHeight / 2f).toInt()

			canvas.drawText(bar.title, 0, bar.title.length, horizontalPadding.toFloat(), textY.toFloat(), normalTextPaint)

			if (bar.bar1Visible)
				drawPercentBar(canvas, firstPaint, bar.percentage1, bar.percent1Title, y, 0)

			if (bar.bar2Visible)
				drawPercentBar(canvas, secondPaint, bar.percentage2, bar.percent2Title, y, 1)
		}
	}

	/**
	 * Must run before drawing with the final width, since onDraw() reads pieRect, halfWidth,
	 * quarterWidth and barMaxWidth set here.
	 */
	override fun updateForWidth(width: Int) {
		// Half the content width, used as the horizontal span of a bar row rather than as the
		// drawn pie size.
		pieRadius = (width - horizontalPadding * 2) / 2
		// Leaves room for the label gap, twice a bar's height and the padding after the longest
		// bar.
		barMaxWidth = (pieRadius - barLabelGap - barHeight * 2 - horizontalPadding).toInt()

		// With bars, height is chartTop plus one row per bar; five bars give chartTop + 280 dp.
		viewHeight = (chartTop + barRowHeight * bars.size.let {
			if(shouldDrawBars)
				it
			else
				0
		}).toInt()

		// Without bars, the view is 16 dp shorter than chartTop, trimming the space below the
		// legend.
		viewHeight +=
			if(shouldDrawBars)
				0
			else
				-DensityUtils.dpToPx(resources, 16f)


		viewWidth = width
		halfWidth = width / 2
		quarterWidth = halfWidth / 2

		val strokeWidth = piePaintStroke.strokeWidth
		// The stroke width is added to the default size and half of it shifted up, so the outlined
		// pie keeps its top margin.
		val size = ChartView2.defaultSize + strokeWidth
		val left = (width - size) / 2f
		pieRect.set(left, pieTopMargin - strokeWidth / 2f, left + size, pieTopMargin + size - strokeWidth / 2f)

		for (bar in bars) {
			// The shortened form is always made from the full title, so a later, wider layout can
			// show more of it.
			bar.title = ellipsizeText(bar.fullTitle, pieRadius.toFloat())
		}
	}

	class Segment(
			var title: CharSequence,
			val percentage1: Double,
			val percentage2: Double,
			val percent1Title: String,
			val percent2Title: String,
			val bar1Visible: Boolean = true,
			val bar2Visible: Boolean = true) {
		val fullTitle: CharSequence = title

		override fun toString(): String {
			return "Pack(title=$title, percentage1=$percentage1, percentage2=$percentage2, percent1Title=$percent1Title, percent2Title=$percent2Title, bar1visible=$bar1Visible, bar2visible=$bar2Visible)"
		}

		override fun equals(other: Any?): Boolean {
			if (this === other)
				return true

			if (other is DoublePieChartView.Segment) {
				if (title != other.title)
					return false

				if (percentage1.compareTo(other.percentage1) != 0)
					return false

				if (percentage2.compareTo(other.percentage2) != 0)
					return false

				if (percent1Title != other.percent1Title)
					return false

				if (percent2Title != other.percent2Title)
					return false

				if (bar1Visible != other.bar1Visible)
					return false

				return bar2Visible == other.bar2Visible
			}
			return false
		}

		override fun hashCode(): Int {
			var result: Int
			var temp: Long
			result = title.hashCode()
			temp = java.lang.Double.doubleToLongBits(percentage1)
			result = 31 * result + (temp xor temp.ushr(32)).toInt()
			temp = java.lang.Double.doubleToLongBits(percentage2)
			result = 31 * result + (temp xor temp.ushr(32)).toInt()
			result = 31 * result + percent1Title.hashCode()
			result = 31 * result + percent2Title.hashCode()
			result = 31 * result + if (bar1Visible) 1 else 0
			result = 31 * result + if (bar2Visible) 1 else 0
			return result
		}
	}

	companion object {
		private val barRowHeight = Dimens.dp(56f)
		private val barHeight = Dimens.dp(8f).toFloat()
		private val dotRadius = Dimens.dp(6f).toFloat()
		private val horizontalPadding = Dimens.dp(16f)
		private val barLabelGap = Dimens.dp(8f)
		private val pieInset = Dimens.dp(12f)
		private val barCornerRadius = Dimens.dp(8f)
		private val titleGap = Dimens.dp(8f)
		private val dividerHeight = Dimens.dp(48f)
		private val headerHeight = Dimens.dp(28f)
		private val pieTopMargin = Dimens.dp(12f).toFloat()
		private val pieAreaHeight = pieTopMargin + ChartView2.defaultSize + Dimens.dp(24f)
		private val legendOffset = Dimens.dp(24f)
		/**
		 * Top of the first bar row: pie area, then legend header and divider heights.
		 */
		private val chartTop = dividerHeight + headerHeight + pieAreaHeight
		private val lineSpacing = Dimens.dp(4f)
		private val secondaryTextSize = Dimens.dp(14f).toFloat()
		private val normalTextSize = Dimens.dp(12f).toFloat()
		/**
		 * Totals sit 5 dp above pieAreaHeight + 24 dp and titles 20 dp below it, so the titles sit
		 * under the totals.
		 */
		private val percentTextY = pieAreaHeight + legendOffset - Dimens.dp(5f)
		private val titleTextY = pieAreaHeight + legendOffset + Dimens.dp(20f)
	}
}
