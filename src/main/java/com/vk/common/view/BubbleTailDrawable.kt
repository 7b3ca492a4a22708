/*
 * Speech-bubble background built from three horizontal slices: a left piece, a center piece
 * carrying the tail, and a right piece. The center slot switches between a top-tail and a
 * bottom-tail drawable, and setTailOffset moves the center sideways by widening the left slice.
 * Layout happens in onBoundsChange, and draw, padding and size queries rely on it. Alpha and color
 * filter go to all four drawables, so the hidden center matches once swapped in.
 */
package com.vk.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import com.vk.core.util.Screen
import sova.x.R

class BubbleTailDrawable private constructor(
        left: Drawable, top: Drawable, bottom: Drawable, right: Drawable) : Drawable() {

    /**
     * Slots in draw order are left, center and right; only index 1 changes, always to one of
     * centerVariants.
     */
    private val activeDrawables: Array<Drawable>
    private val allDrawables: Array<Drawable>
    private val centerVariants: Array<Drawable>
    private val tempPadding = Rect()
    private var paddingEnabled = false
    private var tailOffset = 0

    // The integer arguments are ignored; the built-in tail drawables are always used
    constructor(context: Context, tailLeft: Int, tailTop: Int, tailCenterVertical: Int, tailRight: Int)
            : this(ContextCompat.getDrawable(context, R.drawable.bg_tip_tail_left)!!.mutate(),
            ContextCompat.getDrawable(context, R.drawable.bg_tip_tail_top_center)!!.mutate(),
            ContextCompat.getDrawable(context, R.drawable.bg_tip_tail_bottom_center)!!.mutate(),
            ContextCompat.getDrawable(context, R.drawable.bg_tip_tail_right)!!.mutate())

    init {
        centerVariants = arrayOf(top, bottom)
        activeDrawables = arrayOf(left, bottom, right)
        allDrawables = arrayOf(left, top, bottom, right)
    }

    fun showTopTail() {
        // Swapping needs no new bounds, since onBoundsChange lays out both center variants at the
        // same place.
        if (activeDrawables[1] != centerVariants[0]) {
            activeDrawables[1] = centerVariants[0]
            invalidateSelf()
        }
    }

    fun showBottomTail() {
        if (activeDrawables[1] != centerVariants[1]) {
            activeDrawables[1] = centerVariants[1]
            invalidateSelf()
        }
    }

    fun setPaddingEnabled(enabled: Boolean) {
        paddingEnabled = enabled
    }

    fun setTailOffset(offset: Int) {
        if (tailOffset != offset) {
            tailOffset = offset
            val bounds = bounds
            // Re-runs the layout with the current bounds, because Drawable.setBounds with
            // unchanged bounds would not call onBoundsChange.
            onBoundsChange(bounds)
            invalidateSelf()
        }
    }

    override fun getPadding(padding: Rect): Boolean {
        if (!paddingEnabled) return false

        // Example: if Screen.dp(12) is 24, top and bottom get the center slice's padding plus 12,
        // left gets the left slice's padding plus 24, and right gets the right slice's padding
        // plus 12.
        val horizontalPadding = Screen.dp(12)
        val verticalOffset = horizontalPadding shr 1
        activeDrawables[1].getPadding(padding)
        padding.top += verticalOffset
        padding.bottom += verticalOffset
        activeDrawables[0].getPadding(tempPadding)
        padding.left = tempPadding.left + horizontalPadding
        activeDrawables[2].getPadding(tempPadding)
        padding.right = tempPadding.right + verticalOffset
        return true
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val minCenterWidth = activeDrawables[1].minimumWidth
        // Example: width 200 and center minimum 40 give extraSpace 80; with tailOffset 0 the left
        // slice spans 0 to 80, the center 80 to 120 and the right 120 to 200, while tailOffset 30
        // shifts the center to 110 to 150.
        val extraSpace = (bounds.width() - minCenterWidth) / 2
        activeDrawables[0].setBounds(bounds.left, bounds.top, tailOffset + bounds.left + extraSpace, bounds.bottom)
        for (drawable in centerVariants) {
            drawable.setBounds(activeDrawables[0].bounds.right, bounds.top,
                    activeDrawables[0].bounds.right + minCenterWidth, bounds.bottom)
        }
        activeDrawables[2].setBounds(activeDrawables[1].bounds.right, bounds.top,
                bounds.right, bounds.bottom)
    }

    override fun getIntrinsicWidth(): Int {
        // Slices sit side by side, so widths add while heights take the tallest; maxBy never
        // returns null here because the array always holds three drawables.
        return activeDrawables.sumBy(Drawable::getIntrinsicWidth)
    }

    override fun getIntrinsicHeight(): Int {
        return activeDrawables.maxBy(Drawable::getIntrinsicHeight)!!.intrinsicHeight
    }

    override fun getMinimumWidth(): Int {
        return activeDrawables.sumBy(Drawable::getMinimumWidth)
    }

    override fun getMinimumHeight(): Int {
        return activeDrawables.maxBy(Drawable::getMinimumHeight)!!.minimumHeight
    }

    override fun draw(canvas: Canvas) {
        for (drawable in activeDrawables) {
            drawable.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
        for (drawable in allDrawables) {
            drawable.alpha = alpha
        }
    }

    override fun getOpacity(): Int {
        // Opacity comes from the left slice alone.
        return activeDrawables.first().opacity
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        for (drawable in allDrawables) {
            drawable.colorFilter = colorFilter
        }
    }
}
