/*
 * Draws a self-animating loading indicator: a small filled dot at the center with five concentric
 * rounded arcs around it. Each shape is tinted between a grey start color and the accent color by
 * a wave that moves outward over time. The shapes are built once in the constructor. draw derives
 * each shape's color from the wall clock and then calls invalidateSelf, so the drawable keeps
 * requesting frames for as long as it is drawn.
 */
package com.vk.common.animation

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

import com.vk.core.util.ArgbEvaluator2
import com.vk.extensions.dpToPx

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

import sova.x.R

class LoadingDrawable(context: Context) : Drawable() {
    /**
     * Index 0 is a filled circle 4 dp across. Each index i from 1 to 5 is an arc band 2 dp thick
     * at a radius of 5·i dp, so the rings sit 5 dp apart.
     */
    private val dots: Array<DotShape> = Array(6) {
        val path = if (it == 0) {
            val size = context.resources.dpToPx(4f)

            Path().apply {
                val radius = size / 2f
                addCircle(0f, 0f, radius, Path.Direction.CW)
                close()
            }
        } else {
            val distance = context.resources.dpToPx(5f * it)
            val size = context.resources.dpToPx(2f)
            PathFactory.buildPath(distance, size, 60f)
        }
        DotShape(path, it)
    }

    private val paint = Paint().apply { isAntiAlias = true }
    private val startColor = 0xFFC7CCD1.toInt()
    private val endColor = context.resources.getColor(R.color.accent_blue)

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(bounds.centerX().toFloat(), bounds.centerY().toFloat())
        // setColor below replaces the paint's alpha with the color's own alpha. The alpha set
        // through setAlpha is saved here and reapplied for each shape.
        val alpha = paint.alpha

        // The cycle lasts 16 periods, or 2000 ms, and the offset runs from -125 to 1874. The crest
        // reaches shape i at offset 125·i, so every shape has faded back to the start color by
        // about offset 937 and rests there for the rest of the cycle.
        val offset = System.currentTimeMillis() % (PERIOD_MS * 16) - PERIOD_MS

        dots.forEach {
            // Gives the crest's distance from this shape, in periods. Example: at offset 250,
            // shape 2 is at 0, shape 0 is at 2 and shape 5 is at 3.
            val angle = (offset - it.index * PERIOD_MS).absoluteValue.toFloat() / PERIOD_MS

            // dots near the running wave get closer to the accent color
            val progress = if (angle < -SPREAD || angle > SPREAD) {
                0f
            } else {
                ((SPREAD - angle).absoluteValue.toDouble() / SPREAD).pow(1.8).toFloat()
            }

            // Worked example at offset 250: shape 2 gets ((2.5 - 0) / 2.5)^1.8 = 1, the full
            // accent color. Shape 0 gets (0.5 / 2.5)^1.8 ≈ 0.055, almost grey. Shape 5 lies beyond
            // 2.5 and gets 0.
            val color = ArgbEvaluator2.getInstance().evaluate(progress, startColor, endColor) as Int
            paint.color = color
            paint.alpha = alpha

            canvas.drawPath(it.path, paint)
        }

        canvas.restore()
        // Requests the next frame at once; the animation advances only through this call.
        invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.UNKNOWN

    private class DotShape(val path: Path, val index: Int)

    private object PathFactory {
        /**
         * Traces a closed band dotSize thick: an inner arc from 120° clockwise through 300° to
         * 60°, a rounded cap, the outer arc back from 60° to 120°, and a second cap. Canvas angles
         * grow clockwise from the positive x axis with y pointing down, so the 60° gap is centered
         * below the dot.
         */
        fun buildPath(radius: Float, dotSize: Float, angleStep: Float): Path {
            return Path().apply {
                arcTo(RectF(-radius, -radius, radius, radius), 120f, 300f)
                appendArc(this, radius + dotSize / 2, 60f, dotSize, 240f, -180f)
                arcTo(RectF(-radius - dotSize, -radius - dotSize, radius + dotSize, radius + dotSize), 60f, -300f)
                appendArc(this, radius + dotSize / 2, 120f, dotSize, 120f, -180f)
                close()
            }
        }

        /**
         * Adds a half circle of diameter size, centered on the band's middle radius at the given
         * angle. It starts at startAngle and turns 180° counterclockwise, which rounds one end of
         * the band.
         */
        private fun appendArc(path: Path, radius: Float, angle: Float, size: Float, startAngle: Float, sweepAngle: Float): Path {
            val radianAngle = angle * PI / 180.0

            val sideHalf = size / 2F
            val centerX = cos(radianAngle).toFloat() * radius
            val centerY = radius * sin(radianAngle).toFloat()

            return path.apply {
                arcTo(RectF(centerX - sideHalf, centerY - sideHalf, centerX + sideHalf, centerY + sideHalf), startAngle, -180f)
            }
        }
    }

    companion object {
        private const val PERIOD_MS = 125
        private const val SPREAD = 2.5f
    }
}
