/*
 * Fills its padded area with one color, as a plain or rounded rectangle; changing color or
 * cornerRadius redraws the view.
 */
package com.vk.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class SolidColorView : View {
    private val paint = Paint()
    private val rect = RectF()

    var color: Int = 0
        set(value) {
            field = value
            paint.color = color
            invalidate()
        }

    var cornerRadius: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        // Color 0 is fully transparent, so nothing is drawn until a non-zero color is set.
        if (color == 0)
            return
        // Example: a 100×50 view with 10 px padding on every side gives the rectangle (10,10) to
        // (90,40).
        rect.set(paddingLeft.toFloat(),
                paddingTop.toFloat(),
                measuredWidth - paddingRight.toFloat(),
                measuredHeight - paddingBottom.toFloat())
        // A zero radius uses drawRect; any other value rounds all four corners equally.
        if (cornerRadius == 0.toFloat())
            canvas.drawRect(rect, paint)
        else
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }
}
