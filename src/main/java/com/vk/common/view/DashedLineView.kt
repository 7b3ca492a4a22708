/*
 * Draws one dashed line, 2 dp thick in the separator color: along the top edge when the view is at
 * least as wide as it is tall, and along the left edge otherwise.
 */
package com.vk.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.vk.extensions.DensityUtils
import sova.x.R

class DashedLineView private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {

    private val paint:Paint

    init {

        paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = DensityUtils.dpToPx(resources, 2f).toFloat()
        paint.color = ContextCompat.getColor(context, R.color.separator)

        val dashLength = DensityUtils.dpToPx(resources, 7f).toFloat()
        val dashSpaceLength = DensityUtils.dpToPx(resources, 5f).toFloat()
        // Dashes are 7 dp long with 5 dp gaps, and the pattern starts at phase 0.
        paint.pathEffect = DashPathEffect(floatArrayOf(dashLength, dashSpaceLength), 0f)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : this(context, null, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val height = measuredHeight
        val width = measuredWidth

        // Example: at 300×4 px the line runs from (0,0) to (300,0), and at 4×300 px from (0,0) to
        // (0,300); a square view draws horizontally.
        canvas.drawLine(0f, 0f, if (height <= width) width.toFloat() else 0f, if (height > width) height.toFloat() else 0f, paint)
    }
}
