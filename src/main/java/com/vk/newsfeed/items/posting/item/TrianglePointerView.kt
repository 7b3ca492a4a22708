/*
 * Draws a horizontal line with an upward triangular notch: the stroke paint draws the outline as
 * four line segments and the fill paint covers the triangle. Attributes supply the colors, the
 * stroke width and the apex x position. onMeasure rebuilds the segments and the fill path from the
 * measured size, and onDraw only replays them, so drawing depends on a measure pass having run.
 */
package com.vk.newsfeed.items.posting.item

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.vk.core.util.Screen

import sova.x.ResourceIds

class TrianglePointerView : View {
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var pointerWidth = 0f
    private val linePoints = FloatArray(16) // top-left height ------------ top-left [-margins] top-right height ---- [+margins] top-right
    private var path = Path()

    init {
        strokePaint.style = Paint.Style.STROKE
        fillPaint.style = Paint.Style.FILL
    }

    constructor(context: Context) : super(context) {
        applyAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        val t = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.TrianglePointerView)

        try {
            val fillColor = t.getColor(0, 0xfff7f7f7.toInt())
            val strokeColor = t.getColor(1, 0xffdbdbdb.toInt())
            val strokeWidth = t.getDimension(2, defaultStrokeWidth)
            // Without this attribute pointerWidth keeps its initial 0, which puts the apex at x =
            // 0.
            pointerWidth = t.getDimension(3, pointerWidth)

            strokePaint.color = strokeColor
            strokePaint.strokeWidth = strokeWidth
            fillPaint.color = fillColor
        } finally {
            t.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val h = measuredHeight.toFloat()
        val strokeWidth = strokePaint.strokeWidth
        // The stroke is centred on its line, so insetting by half its width keeps it inside the
        // top and bottom edges.
        val margins = 0.5f * strokeWidth

        // drawLines reads each 4 floats as one segment: left base, left slope up to the apex,
        // right slope, right base. Example with h = 20, stroke 2 and pointerWidth 50, so margins =
        // 1: (0,19)-(32,19), (32,19)-(50,1), (50,1)-(68,19), then (68,19)-(width,19).
        run {
            linePoints[0] = 0f
            linePoints[1] = h - margins

            linePoints[2] = pointerWidth - h + strokeWidth
            linePoints[3] = h - margins

            linePoints[4] = pointerWidth - h + strokeWidth
            linePoints[5] = h - margins

            linePoints[6] = pointerWidth
            linePoints[7] = margins

            linePoints[8] = pointerWidth
            linePoints[9] = margins

            linePoints[10] = pointerWidth + h - strokeWidth
            linePoints[11] = h - margins

            linePoints[12] = pointerWidth + h - strokeWidth
            linePoints[13] = h - margins

            linePoints[14] = measuredWidth.toFloat()
            linePoints[15] = h - margins
        }

        // The fill triangle is inset inside the stroked slopes; for the numbers above it is
        // (33,20), (50,2), (67,20).
        path.rewind()
        path.moveTo(margins + linePoints[4], h)
        path.lineTo(linePoints[6], strokeWidth)
        path.lineTo(linePoints[10] - margins, h)
        path.lineTo(margins + linePoints[4], h)
        path.close()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return

        canvas.drawLines(linePoints, strokePaint)
        canvas.drawPath(path, fillPaint)
    }

    private companion object {
        private val defaultStrokeWidth = Screen.dp(1).toFloat()
    }
}
