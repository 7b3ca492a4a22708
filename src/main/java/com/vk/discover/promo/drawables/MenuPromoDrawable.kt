/*
 * Menu promo drawable: over the size-mapped gradient oval it draws three rounded bars with
 * linePaint, stacked top to bottom. Their width, thickness and spacing grow linearly with the
 * drawable's size, between a small and a large set of dp dimensions. setBarValue shifts one bar
 * sideways and reset returns all to rest; both redraw through invalidateSelf.
 */
package com.vk.discover.promo.drawables

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import sova.x.R

class MenuPromoDrawable(context: Context) : PromoDrawable(context) {

    /**
     * Resolved lazily, so Dimens.dp first runs at first use rather than in the constructor.
     */
    private val LINE_CLIP_OUTSIDE: Int by lazy { me.brasavel.appkit.utils.Dimens.dp(4F) }
    private val LINE_RAD: Float by lazy { me.brasavel.appkit.utils.Dimens.dp(6F).toFloat() }
    private val LINE_HEIGHT: Int by lazy { me.brasavel.appkit.utils.Dimens.dp(8F) }
    private val SPACE_HEIGHT: Int by lazy { me.brasavel.appkit.utils.Dimens.dp(14F) }
    private val IMAGE_WIDTH: Int by lazy { me.brasavel.appkit.utils.Dimens.dp(70F) }
    private val IMAGE_WIDTH_SMALL: Int by lazy { me.brasavel.appkit.utils.Dimens.dp(24F) }
    private val IMAGE_HEIGHT_SMALL: Int by lazy { me.brasavel.appkit.utils.Dimens.dp(19F) }
    private val SPACE_HEIGHT_SMALL: Int by lazy { me.brasavel.appkit.utils.Dimens.dp(5F) }
    private val LINE_HEIGHT_SMALL: Int by lazy { me.brasavel.appkit.utils.Dimens.dp(3F) }

    /**
     * One entry per bar, indexed 0..2 from the top; null means unshifted, otherwise a factor on
     * LINE_CLIP_OUTSIDE, -1..1 when fed by BarsAnimator.
     */
    private val bars = Array<Float?>(3, { null })
    private val linePaint: Paint
    private val rect = RectF()

    override val iconRes: Int
        get() = R.drawable.ic_ab_menu
    override val startColor: String
        get() = "#20a380"
    override val endColor: String
        get() = "#abe1ab"

    init {
        linePaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.white)
            style = Paint.Style.FILL
            isAntiAlias = true
        }
    }

    override fun draw(canvas: Canvas) {
        if (!isActive) {
            return
        }
        val size = Math.min(bounds.width(), bounds.height())
        val centerX = bounds.centerX()
        val centerY = bounds.centerY()
        drawScaled(canvas, size, centerX, centerY)

        // 0 at minSize and 1 at maxSize, not clamped, so sizes outside that range extrapolate the
        // dimensions below.
        val sizeFactor = (size.toFloat() - minSize).toFloat() / (maxSize - minSize).toFloat()

        val smallHeightRatio = smallWidth().toFloat() / IMAGE_HEIGHT_SMALL
        val imageWidth = smallWidth() + (IMAGE_WIDTH - smallWidth()) * sizeFactor
        // Height keeps the small 24:19 width-to-height ratio; at factor 0 the bars fill it
        // exactly, 3 + 5 + 3 + 5 + 3 = 19 dp.
        val imageHeight = imageWidth / smallHeightRatio
        val lineHeight = smallLine() + (LINE_HEIGHT - smallLine()) * sizeFactor
        val spaceHeight = smallSpace() + (SPACE_HEIGHT - smallSpace()) * sizeFactor

        val imageLeft = centerX - imageWidth / 2f
        val imageTop = centerY - imageHeight / 2f
        var top = imageTop
        for (bar in bars) {
            val left = if (bar == null) {
                imageLeft
            } else {
                // A value of 0.5 shifts the bar 2 dp right of rest and -1 shifts it 4 dp left; the
                // width is unchanged.
                imageLeft + LINE_CLIP_OUTSIDE * bar
            }
            val bottom = top + lineHeight
            val right = left + imageWidth
            rect.set(left, top, right, bottom)
            canvas.drawRoundRect(rect, radius(), radius(), linePaint)
            top = bottom + spaceHeight
        }
    }

    /**
     * index must be 0..2, the size of bars; other indices throw.
     */
    fun setBarValue(index: Int, value: Float) {
        bars[index] = value
        invalidateSelf()
    }

    fun reset() {
        for (i in 0 until 3) {
            bars[i] = null
        }

        invalidateSelf()
    }

    private fun radius() = LINE_RAD

    private fun smallWidth() = IMAGE_WIDTH_SMALL

    private fun smallSpace() = SPACE_HEIGHT_SMALL

    private fun smallLine() = LINE_HEIGHT_SMALL

}
