/*
 * Draws touch feedback: a black circle centred beyond the left or right edge, plus a ripple circle
 * growing from the touch point. show starts three ObjectAnimators: alpha fades the background in,
 * radius scales the circle from half to full size, and the ripple grows from 50 px to maxRadius.
 * When the ripple ends while not pressed, or release is called, updateRippleRadius clears the
 * ripple and starts a delayed fade and shrink.
 */
package com.vk.video.drawable

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.abs

class TouchRippleDrawable(context: Context) : Drawable() {
    private var expandToRight: Boolean = false
    private var touchPoint: PointF? = null
    /**
     * Scale of the background circle relative to circleRadius; it is animated from 0.5 to 1 on
     * show and from 1 to 0.7 on fade-out.
     */
    private var radius: Float = 0f
    private var rippleRadius: Float = 0f
    private var isPressed: Boolean = false
    private var circleRadius: Float = 0f
    private var centerX: Float = 0f

    private val rippleRadiusProperty = RippleRadiusProperty("ripple_radius")
    private val radiusProperty = RadiusProperty("radius")
    private val alphaProperty = AlphaProperty("alpha")

    private val rippleAnimator = ObjectAnimator.ofFloat(this, rippleRadiusProperty, 0f)
    private val radiusAnimator = ObjectAnimator.ofFloat(this, radiusProperty, 0f)
    private val alphaAnimator = ObjectAnimator.ofInt(this, alphaProperty, 0)
    private val backgroundPaint = Paint()
    private val ripplePaint = Paint()
    /**
     * End radius for the ripple. draw overwrites it with circleRadius, so a show that comes before
     * any draw uses 1000.
     */
    private var maxRadius: Float = 1000f
    private var maxAlpha: Int = 50
    /**
     * Becomes false when a fade-in ends, and true again when a fade-out ends or show restarts from
     * zero; show reads it to bring alpha and scale back from their current values.
     */
    private var isFinished: Boolean = true
    private val density: Float

    init {
        backgroundPaint.isAntiAlias = false
        backgroundPaint.color = Color.BLACK
        backgroundPaint.alpha = 0
        backgroundPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)

        ripplePaint.isAntiAlias = false
        ripplePaint.color = Color.BLACK
        ripplePaint.alpha = 170
        // SRC_IN keeps ripple pixels only where the destination already has coverage, such as the
        // background circle.
        ripplePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        rippleAnimator.duration = 320
        rippleAnimator.interpolator = AccelerateDecelerateInterpolator()
        // A ripple that finishes while the finger is still down stays at full size; otherwise this
        // triggers the fade-out.
        rippleAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!isPressed) {
                    updateRippleRadius(0f)
                }
            }
        })
        alphaAnimator.duration = 320
        alphaAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only the delayed fade-out ends with a start delay
                isFinished = animation.startDelay > 0
            }
        })

        radiusAnimator.duration = 320
        radiusAnimator.interpolator = AccelerateDecelerateInterpolator()

        val dm = context.resources.displayMetrics
        density = dm.density
    }

    fun setMaxAlpha(maxAlpha: Int) {
        this.maxAlpha = maxAlpha
    }

    fun show(touchPoint: PointF?, toRight: Boolean, isPressed: Boolean) {
        expandToRight = toRight
        this.isPressed = isPressed
        this.touchPoint = touchPoint
        // While the background is still up, alpha and scale animate from wherever they are back to
        // full instead of restarting from zero.
        if (!isFinished) {
            alphaAnimator.setIntValues(maxAlpha)
            alphaAnimator.startDelay = 0
            alphaAnimator.start()
            radiusAnimator.setFloatValues(1f)
            radiusAnimator.startDelay = 0
            radiusAnimator.start()
        }
        // A visible background only needs the ripple restarted; an invisible one gets the full
        // fade-in from alpha 0 and scale 0.5.
        if (backgroundPaint.alpha > 0) {
            rippleAnimator.setFloatValues(50f, maxRadius)
            rippleAnimator.start()
        } else {
            // Stays true until this fade-in ends, when the alpha listener sets it to false.
            isFinished = true
            alphaAnimator.setIntValues(0, maxAlpha)
            alphaAnimator.startDelay = 0
            alphaAnimator.start()
            radiusAnimator.setFloatValues(0.5f, 1f)
            radiusAnimator.startDelay = 0
            radiusAnimator.start()
            rippleAnimator.setFloatValues(50f, maxRadius)
            rippleAnimator.start()
        }
        invalidateSelf()
    }

    fun release() {
        // cancel fires onAnimationEnd while isPressed is still true, so the listener does not
        // start a second fade-out ahead of the call below.
        if (isPressed) {
            rippleAnimator.cancel()
            isPressed = false
            updateRippleRadius(0f)
        }
    }

    private fun updateRippleRadius(value: Float) {
        // Animated ripple values start at 50, so anything lower is a reset: the ripple is hidden,
        // and after 200 ms the background fades and shrinks.
        if (value < 50) {
            rippleRadius = 0f
            touchPoint = null
            alphaAnimator.setIntValues(maxAlpha, 0)
            alphaAnimator.startDelay = 200
            alphaAnimator.start()
            radiusAnimator.setFloatValues(1f, 0.7f)
            radiusAnimator.startDelay = 200
            radiusAnimator.start()
        } else {
            rippleRadius = value
        }
        invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        backgroundPaint.alpha = alpha
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (backgroundPaint.alpha > 0) {
            val saveCount = canvas.save()
            val decoHeight = 100f * density
            // Near-square canvas, with sides within 100 dp of each other: the radius is two thirds
            // of the width after integer division. For example, width 300 at density 2 gives
            // radius 200 and centreX 439 or -139.
            if (abs(canvas.width - canvas.height) < decoHeight) {
                circleRadius = canvas.width / 3 * 2.toFloat()
                centerX = if (expandToRight) canvas.width * 1.13f + decoHeight / 2 else -(canvas.width * 0.13f + decoHeight / 2)
            } else if (canvas.width < canvas.height) {
                circleRadius = minOf(canvas.width, canvas.height).toFloat()
                centerX = if (expandToRight) canvas.width / 2.toFloat() * 3 else -(canvas.width / 2.toFloat())
            } else {
                // Landscape: the radius is half the width, and the centre sits 13% of a width
                // outside the chosen edge.
                circleRadius = (canvas.width / 2).toFloat()
                centerX = if (expandToRight) canvas.width * 1.13f else -(canvas.width * 0.13f)
            }
            maxRadius = circleRadius

            canvas.drawCircle(centerX, canvas.height / 2.toFloat(), radius * circleRadius, backgroundPaint)
            touchPoint?.let {
                canvas.drawCircle(it.x, it.y, rippleRadius, ripplePaint)
            }
            canvas.restoreToCount(saveCount)
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    companion object {
        /**
         * Accessors for the animator properties; setRippleRadius goes through updateRippleRadius,
         * so a call to it can trigger the fade-out.
         */
        internal fun getRippleRadius(d: TouchRippleDrawable): Float = d.rippleRadius
        internal fun setRippleRadius(d: TouchRippleDrawable, value: Float) = d.updateRippleRadius(value)

        internal fun getRadius(d: TouchRippleDrawable): Float = d.radius
        internal fun setRadius(d: TouchRippleDrawable, value: Float) {
            d.radius = value
            d.invalidateSelf()
        }

        internal fun getBackgroundPaint(d: TouchRippleDrawable): Paint = d.backgroundPaint
    }
}
