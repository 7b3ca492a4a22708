/*
 * A spinner whose start angle comes from the uptime clock rather than a frame counter. Each draw
 * requests the next one, so it keeps animating as long as it is drawn.
 */
package com.vk.voip

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * An endless spinner: a three-quarter arc in the given colour that turns once a second.
 */
class ProgressDrawable(color: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The stroke is a twelfth of the shorter side but at least 2 px, e.g. 48 × 48 bounds give
        // 4.
        val stroke = Math.max(2f, Math.min(b.width(), b.height()) / 12f)
        paint.strokeWidth = stroke
        // Insetting the oval by the stroke width keeps the thick arc inside the bounds.
        oval.set(b.left + stroke, b.top + stroke, b.right - stroke, b.bottom - stroke)
        // Example: at uptime 12,250 ms the remainder is 250, so the arc starts at 90° and a full
        // turn takes 1000 ms.
        val angle = (SystemClock.uptimeMillis() % 1000L) * 360f / 1000f
        canvas.drawArc(oval, angle, 270f, false, paint)
        // Invalidating from draw schedules another frame every time.
        invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
