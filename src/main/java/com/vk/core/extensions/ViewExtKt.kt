@file:JvmName("ViewExtKt")

package com.vk.core.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.support.annotation.Px
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import com.vk.core.util.TimeoutLock

/**
 * Общая блокировка от повторных кликов (400 мс)
 */
val viewExtClickLock: TimeoutLock by lazy {
    // One lock instance is shared by every listener that setClickListener creates, so a click on
    // one view also affects clicks on other views until the timeout ends.
    TimeoutLock(400L)
}

/**
 * @see View.setOnClickListener
 *
 * Защищается блокировкой [viewExtClickLock] от повторных кликов
 */
fun View.setClickListener(listener: View.OnClickListener) {
    setOnClickListener(ClickLockListener(listener))
}

/**
 * @see View.setOnClickListener
 *
 * Защищается блокировкой [viewExtClickLock] от повторных кликов
 */
fun View.setClickListener(callback: (View) -> Unit) {
    setOnClickListener(ClickLockFunctionListener(callback))
}

/** [View.getVisibility] == [View.VISIBLE] */
val View?.isVisible: Boolean
    get() = this != null && visibility == View.VISIBLE

/** [View.getVisibility] == [View.GONE] */
val View?.isGone: Boolean
    get() = this != null && visibility == View.GONE

/** [View.getVisibility] != [View.VISIBLE] */
val View?.isHidden: Boolean
    get() = this == null || !isVisible

/**
 * This uses the measured size, so before the first measure pass the rect has zero width and height
 * at the view's on-screen position.
 */
val View.screenRect: Rect
    get() {
        val location = IntArray(2)
        this.getLocationOnScreen(location)
        val startX = location[0]
        val startY = location[1]
        return Rect(
                startX,
                startY,
                startX + this.measuredWidth,
                startY + this.measuredHeight
        )
    }

/**
 * This fills the caller's rect instead of allocating a new one. Coordinates are relative to the
 * window, not the screen.
 */
fun View.getWindowRect(rect: Rect) {
    val location = IntArray(2)
    getLocationInWindow(location)
    val startX = location[0]
    val startY = location[1]
    rect.set(
            startX,
            startY,
            startX + measuredWidth,
            startY + measuredHeight
    )
}

/**
 * Установить [ViewGroup.MarginLayoutParams.setMarginStart]
 */
fun View.setMarginStart(px: Int) {
    val lp = layoutParams
    if (lp is ViewGroup.MarginLayoutParams) {
        // Views whose params are not MarginLayoutParams are left unchanged. The equality check
        // skips the reassignment, and the layout request it triggers, when the margin already
        // matches.
        if (lp.marginStart != px) {
            lp.marginStart = px
            // The params must be assigned back, because changing the margin on the object alone
            // does not request a new layout.
            layoutParams = lp
        }
    }
}

/**
 * Установить [ViewGroup.MarginLayoutParams.setMarginEnd]
 */
fun View.setMarginEnd(px: Int) {
    val lp = layoutParams
    if (lp is ViewGroup.MarginLayoutParams) {
        if (lp.marginEnd != px) {
            lp.marginEnd = px
            layoutParams = lp
        }
    }
}

fun View.setTopMargin(@Px px: Int) {
    val lp = layoutParams
    if (lp is ViewGroup.MarginLayoutParams) {
        if (lp.topMargin != px) {
            lp.topMargin = px
            layoutParams = lp
        }
    }
}

fun View.setBottomMargin(@Px px: Int) {
    val lp = layoutParams
    if (lp is ViewGroup.MarginLayoutParams) {
        if (lp.bottomMargin != px) {
            lp.bottomMargin = px
            layoutParams = lp
        }
    }
}

/** [isGone] as a call. */
@JvmName("isGoneNow")
fun View?.isGone(): Boolean = isGone

/** [isHidden] as a call. */
@JvmName("isHiddenNow")
fun View?.isHidden(): Boolean = isHidden

/** Shows the view and fades it in from transparent; [startListener] hears the animation. */
fun View.fadeIn(duration: Long = 300L, startListener: Animator.AnimatorListener? = null) {
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).setListener(startListener).start()
}

/** Fades the view out to transparent; [endListener] hears the animation. */
fun View.fadeOut(duration: Long = 300L, endListener: Animator.AnimatorListener? = null) {
    animate().alpha(0f).setDuration(duration).setListener(endListener).start()
}

/** Back to no translation, scale 1 and opaque. */
fun View?.resetTransforms() {
    this ?: return
    translationX = 0f
    translationY = 0f
    scaleX = 1f
    scaleY = 1f
    alpha = 1f
}

/** Reveals (or, to radius 0, hides) the view in a circle around x, y; a view not yet on screen just shows or hides. */
fun View.circularReveal(x: Int, y: Int, startRadius: Float, endRadius: Float, duration: Long) {
    visibility = View.VISIBLE
    if (!isAttachedToWindow) {
        visibility = if (endRadius > 0f) View.VISIBLE else View.INVISIBLE
        return
    }
    val animator = ViewAnimationUtils.createCircularReveal(this, x, y, startRadius, endRadius).setDuration(duration)
    if (endRadius == 0f) {
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.INVISIBLE
            }
        })
    }
    animator.start()
}
