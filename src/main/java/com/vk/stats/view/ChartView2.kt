/*
 * Abstract base view for charts that owns the shared paints, rects and percent formatter, and
 * leaves sizing to subclasses. On every measure pass and size change it calls updateForWidth with
 * the current width. onMeasure then reports viewWidth and viewHeight as the measured size, so
 * updateForWidth must set those fields. refreshLayout asks the subclass whether a new layout pass
 * is needed, and always redraws.
 */
package com.vk.stats.view

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.vk.extensions.DensityUtils
import sova.x.R
import sova.x.VKApplication
import java.text.DecimalFormat

abstract class ChartView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    var colors: IntArray? = null

    protected val pieRect = RectF()
    protected val genericRect = RectF()
    protected val piePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val piePaintStroke = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val normalTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    protected val secondaryTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Formats with at most one decimal and a quoted, literal percent sign, so the value is not
     * multiplied by 100: 12.34 becomes "12.3%".
     */
    protected val df = DecimalFormat("#.#'%'")

    protected var viewWidth = 0
    protected var viewHeight = 0

    protected abstract fun shouldRequestLayout(): Boolean

    abstract fun updateForWidth(width: Int)

    init {
        piePaint.style = Paint.Style.FILL

        piePaintStroke.style = Paint.Style.STROKE
        piePaintStroke.color = 0xFFFFFFFF.toInt()
        // Stroke width is 2dp converted to pixels for the current screen density.
        piePaintStroke.strokeWidth = DensityUtils.dpToPx(resources, 2f).toFloat()
        piePaintStroke.strokeJoin = Paint.Join.ROUND
        piePaintStroke.strokeCap = Paint.Cap.ROUND

        normalTextPaint.color = ContextCompat.getColor(context, R.color.muted_black)
        normalTextPaint.textSize = DensityUtils.dpToPx(resources, 15f).toFloat()

        secondaryTextPaint.color = ContextCompat.getColor(context, R.color.caption_gray)
        secondaryTextPaint.textSize = DensityUtils.dpToPx(resources, 12f).toFloat()
        secondaryTextPaint.textAlign = Paint.Align.LEFT
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateForWidth(w)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        updateForWidth(measuredWidth)
        // Replaces whatever size the base measure chose with the fields that updateForWidth just
        // set.
        setMeasuredDimension(viewWidth, viewHeight)
    }

    /**
     * Measures with normalTextPaint, so the result fits only text drawn with that paint. Empty
     * text and text that already fits are returned unchanged; longer text is cut at the end with
     * an ellipsis.
     */
    protected fun ellipsizeText(text: CharSequence, maxWidth: Float): CharSequence {
        if (TextUtils.isEmpty(text)) return text
        return if (normalTextPaint.measureText(text, 0, text.length) > maxWidth) {
            TextUtils.ellipsize(text, normalTextPaint, maxWidth,
                    TextUtils.TruncateAt.END)
        } else text
    }

    fun refreshLayout() {
        if (shouldRequestLayout()) {
            // A layout pass runs only when the subclass asks for one, while invalidate below
            // always redraws.
            requestLayout()
        }
        invalidate()
    }

    companion object {

        /**
         * Computed once, on first access to the companion, as 134dp in pixels using the
         * application's resources.
         */
        val defaultSize = DensityUtils.dpToPx(VKApplication.appContext.resources, 134f)
    }
}
