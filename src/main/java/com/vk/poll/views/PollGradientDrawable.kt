/*
 * Fills a rounded rectangle with a multi-stop linear gradient whose colours, stop positions and
 * direction come from a PollGradient. The shader is built lazily on the first draw from the bounds
 * at that moment and reused afterwards, so later bounds changes keep the first geometry.
 */
package com.vk.poll.views

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.vk.poll.entities.PollGradient
import kotlin.math.tan

class PollGradientDrawable(private val gradient: PollGradient, private val cornerRadius: Int) : Drawable() {

    private val paint =
        Paint().apply {
            isAntiAlias = true
        }
    /**
     * This field shadows Drawable's own bounds property, which is why the size is read through
     * getBounds().
     */
    private val bounds = RectF()
    private val lazyShader = lazy { createShader() }
    private val angle = gradient.angle

    override fun draw(canvas: Canvas) {
        val width = getBounds().width().toFloat()
        val height = getBounds().height().toFloat()
        paint.setShader(lazyShader.value)
        this.bounds.set(0f, 0f, width, height)
        canvas.drawRoundRect(this.bounds, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.setAlpha(alpha)
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.setColorFilter(cf)
    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    private fun createShader(): Shader {
        val width = getBounds().width().toFloat()
        val height = getBounds().height().toFloat()
        // LinearGradient needs the colour and position arrays to have the same size and at least
        // two colours, so the gradient needs two or more points.
        val colors = IntArray(gradient.points.size)
        val positions = FloatArray(gradient.points.size)
        gradient.points.forEachIndexed { index, point ->
            colors[index] = point.color
            positions[index] = point.position.toFloat()
        }
        // Vertical half-extent of the gradient line; angles between 90 and 180 are mirrored
        val yOffset = (width / 2f * tan(Math.toRadians((if (angle >= 90.0 && angle <= 180.0) 180f - angle else angle).toDouble()))).toFloat()
        // For angles 0 to 90 the line runs from the right edge to the left edge, and otherwise
        // from left to right. MIRROR reflects the pattern beyond the end points.
        val x0 = if (angle in 0..90) width else 0f
        val y0 = height / 2f - yOffset
        val x1 = if (angle in 0..90) 0f else width
        val y1 = height / 2f + yOffset
        return LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.MIRROR)
    }
}
