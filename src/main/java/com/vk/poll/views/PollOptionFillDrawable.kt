/*
 * Background drawable for a poll option that paints a rounded rectangle split at a point set by
 * the drawable level: the part before that point in the fill color, the rest in the background
 * color. setLevelAnimated moves the point, either directly or through a ValueAnimator that
 * rewrites the level on each frame. The draw method mirrors the result in right-to-left layouts.
 */
package com.vk.poll.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.vk.common.utils.TextDirectionUtils
import com.vk.core.util.Screen
import com.vk.core.util.AnimationUtils2.linearOutSlowInInterpolator

class PollOptionFillDrawable : Drawable() {
    private var fillColor = 0x1a003973
    private var backgroundColor = 0x0f003973
    private var cornerRadius = Screen.dp(4).toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    /**
     * Holds the running level animation so that a new call can cancel it before starting another.
     */
    private var animator = null as Animator?

    init {
        paint.setStyle(Paint.Style.FILL)
    }

    /**
     * The color setters do not invalidate; the new color appears on the next draw.
     */
    fun setFillColor(color: Int) {
        fillColor = color
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    override fun draw(canvas: Canvas?) {
        if (canvas == null) return
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        // The level range 0..10000 maps to a share of the canvas width. For example, level 2500 on
        // a 400 px canvas puts the edge at 100.
        val leftEdge = getLevel().toFloat() / 10000.0f * width
        val count = canvas.save()
        if (TextDirectionUtils.isRtl()) {
            // Mirroring around the centre makes the fill grow from the right edge in RTL.
            canvas.scale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)
        }
        paint.setColor(fillColor)
        // The same rounded rectangle is drawn twice under complementary clips, so only the outer
        // corners are rounded and the split is a straight vertical edge.
        var count2 = canvas.save()
        canvas.clipRect(0, 0, leftEdge.toInt(), height.toInt())
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        canvas.restoreToCount(count2)
        paint.setColor(backgroundColor)
        count2 = canvas.save()
        canvas.clipRect(leftEdge.toInt(), 0, width.toInt(), height.toInt())
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        canvas.restoreToCount(count2)
        canvas.restoreToCount(count)
    }

    fun setLevelAnimated(level: Int, animated: Boolean) {
        // Validates the drawable's current level before changing it
        if (getLevel() in 0..10000) {
            animator?.cancel()
            animator = null
            if (animated) {
                val animator = ValueAnimator.ofInt(getLevel(), level)
                animator.setDuration(500)
                animator.setInterpolator(linearOutSlowInInterpolator)
                animator.addUpdateListener { animation ->
                    if (animation == null) return@addUpdateListener
                    setLevel(animation.getAnimatedValue() as Int)
                    invalidateSelf()
                }
                animator.start()
                this.animator = animator
            } else {
                setLevel(level)
                invalidateSelf()
            }
        } else {
            throw IllegalArgumentException("level should be from 0 to 10000".toString())
        }
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        bounds.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }

    override fun setAlpha(alpha: Int) {
        paint.setAlpha(alpha)
    }

    override fun getOpacity(): Int {
        return 0
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
    }

    /**
     * Returning true makes Drawable.setLevel invalidate whenever the level actually changes.
     */
    override fun onLevelChange(level: Int): Boolean {
        return true
    }

    companion object
}
