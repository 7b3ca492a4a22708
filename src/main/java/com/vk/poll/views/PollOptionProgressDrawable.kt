/*
 * Thin progress bar drawable: a full-width rounded bar in a background color, with a second
 * rounded bar in an accent color drawn over it from the left up to a point set by the drawable
 * level. Both colors are read from app resources at construction. setLevelAnimated changes the
 * level at once or animates it over 500 ms, and draw mirrors the bar for right-to-left layouts.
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
import com.vk.core.util.AppContextHolder
import com.vk.core.util.Screen
import com.vk.core.util.AnimationUtils2.linearOutSlowInInterpolator
import sova.x.R

class PollOptionProgressDrawable : Drawable() {
    private val accentColor = AppContextHolder.appContext.resources.getColor(R.color.accent_blue)
    private val backgroundColor = AppContextHolder.appContext.resources.getColor(R.color.background_blue)
    private val cornerRadius = Screen.dp(2).toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private var animator = null as Animator?

    init {
        paint.setStyle(Paint.Style.FILL)
    }

    override fun draw(canvas: Canvas?) {
        if (canvas == null) return
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        // For example, level 7500 on a 200 px canvas puts the end of the accent bar at 150.
        val handleEdge = getLevel().toFloat() / 10000.0f * width
        val count = canvas.save()
        if (TextDirectionUtils.isRtl()) {
            canvas.scale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)
        }
        paint.setColor(backgroundColor)
        // Both passes share bounds. Its right edge is reset to the full width here because the
        // previous draw left it at the accent end.
        bounds.right = getBounds().right.toFloat()
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        paint.setColor(accentColor)
        // Unlike the clip-based fill drawable, the accent bar is its own rounded rectangle, so its
        // moving end is rounded too.
        bounds.right = handleEdge
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        canvas.restoreToCount(count)
    }

    fun setLevelAnimated(level: Int, animated: Boolean) {
        // Validates the drawable's current level before changing it
        if (getLevel() in 0..10000) {
            // Cancelling first stops an older animation from overwriting the level after this
            // call.
            animator?.cancel()
            animator = null
            if (animated) {
                val animator = ValueAnimator.ofInt(getLevel(), level)
                animator.setDuration(500L)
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
        } else throw IllegalArgumentException("level should be from 0 to 10000")
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        // Keeps a float copy of the bounds for drawing; draw then changes only its right edge.
        bounds.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }

    override fun setAlpha(alpha: Int) {
        paint.setAlpha(alpha)
    }

    override fun getOpacity() = 0

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
    }

    override fun onLevelChange(level: Int): Boolean {
        return true
    }

    companion object
}
