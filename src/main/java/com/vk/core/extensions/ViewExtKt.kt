@file:JvmName("ViewExtKt")

package com.vk.core.extensions

import android.graphics.Rect
import android.support.annotation.Px
import android.view.View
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
