/*
 * Draws three white dots in a row at the vertical center of the bounds, pulsing in a travelling
 * wave. Each draw() gives every dot a progress of (sin(phase + offset) + 1) / 2, which sets both
 * its alpha and its radius. It then advances phase and calls invalidateSelf() while animating is
 * true, so frames keep coming without any outside timer.
 */
package com.vk.voip

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.sin
import sova.x.Density

class ThreeDotsDrawable(unused: Int) : Drawable() {
    companion object {
        private const val dotDiameter = 4
        private const val dotSpacing = 6

        private const val minAlpha = 0.4f
        private const val maxAlpha = 1.0f

        private const val padding = 4
        // Horizontal dot positions and total width, in dp before halving
        private var firstDotX = 6 + padding
        private var secondDotX = 22 + padding
        private var thirdDotX = 38 + padding
        private var intrinsicWidthBase = 44 + padding
    }

    private val paint = Paint()
    private var phase = 0f
    private var baseAlpha = 255
    @Volatile
    private var animating = true

    init {
        paint.isAntiAlias = true
        paint.color = 0xffffffff.toInt()
    }

    /**
     * Alpha is scaled by baseAlpha rather than set to it, so the setAlpha() value limits every
     * dot.
     */
    private fun drawDot(canvas: Canvas, progress: Float, x: Float, y: Float) {
        // Maps progress 0..1 onto minAlpha..maxAlpha. For example, at full alpha, progress 0.5 gives 0.7 * 255 =
        // 178.
        paint.alpha = ((minAlpha + (maxAlpha - minAlpha) * progress) * baseAlpha).toInt()
        // The radius grows from dp(2) at progress 0 to dp(2) + dp(1) = dp(3) at progress 1.
        canvas.drawCircle(x, y, Density.dp(dotDiameter.toFloat()) / 2 + Density.dp((dotSpacing - dotDiameter).toFloat()) / 2 * progress, paint)
    }

    override fun draw(canvas: Canvas) {
        // Phase offsets 2, 1 and 0 put each dot one radian ahead of the next. At phase 0 the first
        // dot has progress (sin 2 + 1) / 2 ≈ 0.95.
        drawDot(canvas, (sin(phase + 2.0f) + 1.0f) / 2.0f, Density.dp(firstDotX.toFloat()) / 2f, bounds.centerY().toFloat())
        drawDot(canvas, (sin(phase + 1.0f) + 1.0f) / 2.0f, Density.dp(secondDotX.toFloat()) / 2f, bounds.centerY().toFloat())
        drawDot(canvas, (sin(phase) + 1.0f) / 2.0f, Density.dp(thirdDotX.toFloat()) / 2f, bounds.centerY().toFloat())

        // At 0.15 rad per frame, one full 2π cycle takes about 42 frames.
        phase += 0.15f

        if (animating) {
            invalidateSelf()
        }
    }

    /**
     * Height is dp(18) / 2 = 9dp and width is dp(48) / 2 = 24dp, matching the halved dot
     * positions.
     */
    override fun getIntrinsicHeight() = Density.dp((dotSpacing * 3).toFloat()) / 2
    override fun getIntrinsicWidth() = Density.dp(intrinsicWidthBase.toFloat()) / 2

    override fun setAlpha(alpha: Int) {
        // draw() overwrites paint.alpha for every dot, so only baseAlpha lasts past the next
        // frame.
        baseAlpha = alpha
        paint.alpha = alpha
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
