/*
 * Draws a bottom line across the view that rises into an upward triangle with its apex at
 * pointerX, and fills the inside of that triangle. Each constructor sets the paint styles and
 * reads fill color, stroke color, stroke width and pointer position from styled attributes,
 * falling back to built-in defaults. onMeasure recomputes the line segments and the fill path from
 * the measured size. onDraw only paints these cached shapes, so a new geometry appears only after
 * the next measure pass.
 */
package com.vk.newsfeed.holders

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.vk.core.util.Screen
import sova.x.ResourceIds

class TrianglePointerView : View {

    companion object {
        /**
         * A 1 dp stroke in pixels, used when no width attribute is set.
         */
        private val defaultStrokeWidth = Screen.dp(1).toFloat()

    }

    constructor(context: Context) : super(context) {
        strokePaint.style = Paint.Style.STROKE
        fillPaint.style = Paint.Style.FILL
        readAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        strokePaint.style = Paint.Style.STROKE
        fillPaint.style = Paint.Style.FILL
        readAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        strokePaint.style = Paint.Style.STROKE
        fillPaint.style = Paint.Style.FILL
        readAttributes(attrs)
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var pointerX = 0F

    private fun readAttributes(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.TrianglePointerView)
        val defaultStrokeColor = -2368549
        val defaultFillColor = -526345
        var strokeColor = defaultStrokeColor
        var fillColor = defaultFillColor
        var strokeWidth = defaultStrokeWidth
        try {
            // Attribute indices: fill color, stroke color, stroke width, pointer position
            fillColor = a.getColor(0, defaultFillColor)
            strokeColor = a.getColor(1, defaultStrokeColor)
            strokeWidth = a.getDimension(2, defaultStrokeWidth)
            // The current pointerX is the fallback, and it is still 0 here, which puts the apex at
            // the left edge.
            pointerX = a.getDimension(3, pointerX)
        } finally {
            a.recycle()
        }
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = strokeWidth
        fillPaint.color = fillColor
    }

    /**
     * Four line segments, each stored as x0, y0, x1, y1 in the layout that Canvas.drawLines
     * expects.
     */
    private val linePoints = FloatArray(16)

    private var trianglePath = Path()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: h=10, sw=2, hsw=1, pointerX=50 and width 200 give the segments (0,9)-(42,9),
        // (42,9)-(50,1), (50,1)-(58,9) and (58,9)-(200,9). The y values are inset by half the
        // stroke so the stroke stays inside the view.
        val h = measuredHeight.toFloat()
        val sw = strokePaint.strokeWidth
        val hsw = strokePaint.strokeWidth / 2F
        // Bottom line with an upward triangle peaking at pointerX, drawn as four segments
        linePoints[0] = 0F
        linePoints[1] = h - hsw
        linePoints[2] = pointerX - h + sw
        linePoints[3] = h - hsw
        linePoints[4] = pointerX - h + sw
        linePoints[5] = h - hsw
        linePoints[6] = pointerX
        linePoints[7] = hsw
        linePoints[8] = pointerX
        linePoints[9] = hsw
        linePoints[10] = pointerX + h - sw
        linePoints[11] = h - hsw
        linePoints[12] = pointerX + h - sw
        linePoints[13] = h - hsw
        linePoints[14] = measuredWidth.toFloat()
        linePoints[15] = h - hsw
        trianglePath.rewind()
        // Using the same numbers, the fill path runs (43,10), (50,2), (57,10) and back, one
        // half-stroke inside the slanted segments.
        trianglePath.moveTo(linePoints[4] + hsw, h)
        trianglePath.lineTo(linePoints[6], sw)
        trianglePath.lineTo(linePoints[10] - hsw, h)
        trianglePath.lineTo(linePoints[4] + hsw, h)
        trianglePath.close()
    }

    override fun onDraw(canvas: Canvas?) {
        // Returns without drawing if the canvas is null.
        canvas ?: return
        canvas.drawLines(linePoints, strokePaint)
        canvas.drawPath(trianglePath, fillPaint)
    }
}
