/*
 * Magnify promo drawable: when inactive it draws nothing, and in the carousel state it draws the
 * gradient oval with magnifyBitmap at its own pixel size. Otherwise it draws the size-mapped oval
 * and stretches the large icon over a centred square, scaled by the factor given to setScale.
 */
package com.vk.discover.promo.drawables

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.vk.discover.promo.ImageState
import sova.x.R

class MagnifyPromoDrawable(context: Context) : PromoDrawable(context) {

    private var scale = 1f
    private val magnifyBitmap: Bitmap

    init {
        magnifyBitmap = BitmapFactory.decodeResource(
                context.resources,
                R.drawable.ic_promo_magnify_small)
    }

    override fun draw(canvas: Canvas) {
        if (!isActive) {
            return
        }
        if (state == ImageState.STATE_CAROUSEL) {
            drawIcon(canvas, magnifyBitmap)
            return
        }
        val size = Math.min(bounds.width(), bounds.height()).toFloat()
        val centerX = bounds.centerX()
        val centerY = bounds.centerY()
        drawScaled(canvas, size.toInt(), centerX, centerY)

        // The square's side is the smaller bound times scale, e.g. 200 × 0.85 = 170 px; scale is
        // not clamped.
        drawBitmapSquare(canvas, icon.bitmap, centerX, centerY, size * scale)
    }

    fun setScale(scale: Float) {
        this.scale = scale
        invalidateSelf()
    }

    override val iconRes: Int
        get() = R.drawable.ic_promo_magnify
    override val startColor: String
        get() = "#f54462"
    override val endColor: String
        get() = "#ffbbae"

}
