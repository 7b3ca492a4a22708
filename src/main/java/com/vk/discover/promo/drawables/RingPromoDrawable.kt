/*
 * Draws a promo ring whose look follows the shared state. It draws nothing when inactive and a
 * small ring bitmap in the carousel state. Otherwise it draws the scaled background, then the icon
 * turned by the current angle, and, while running or animating, a counter badge sized by the
 * current scale. setRotation and setScale store their values and invalidate the drawable, so the
 * next draw uses them.
 */
package com.vk.discover.promo.drawables

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import com.vk.discover.promo.ImageState
import me.brasavel.appkit.utils.Dimens
import sova.x.R

class RingPromoDrawable(context: Context) : PromoDrawable(context) {

    private var rotation: Float = 0f

    private var scale: Float = 1f

    private val counterOffset = Point(Dimens.dp(20f), Dimens.dp(36f))

    private val counterSize by lazy {
        Dimens.dp(67f)
    }

    private val counterBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_ring_counter_promo)
    private val ringBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_promo_ring_small)

    fun setRotation(rotation: Float) {
        this.rotation = rotation
        invalidateSelf()
    }

    fun setScale(scale: Float) {
        this.scale = scale
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (!isActive) {
            return
        }

        if (state == ImageState.STATE_CAROUSEL) {
            drawIcon(canvas, ringBitmap)
            return
        }

        val ringSize = minOf(bounds.width(), bounds.height())
        val centerX = bounds.centerX()
        val centerY = bounds.centerY()

        drawScaled(canvas, ringSize, centerX, centerY)

        // save and restore keep the rotation from also turning the counter badge drawn below.
        canvas.save()
        canvas.rotate(rotation, centerX.toFloat(), centerY.toFloat())
        drawBitmapSquare(canvas, icon.bitmap, centerX, centerY, ringSize.toFloat())
        canvas.restore()


        if (state == ImageState.STATE_RUNNING || state == ImageState.STATE_ANIMATING) {
            val bitmapSize = counterSize * scale
            // The height keeps the bitmap's aspect ratio: with counterSize 200 px, a 100×50 bitmap
            // and scale 1, bitmapScale is 2 and the badge is 200×100.
            val bitmapScale = counterSize.toFloat() / counterBitmap.width

            val bitmapSizeX = bitmapSize
            val bitmapSizeY = counterBitmap.height * scale * bitmapScale

            // Places the badge right of and above the center, by 20 dp and 36 dp.
            val x = centerX + counterOffset.x
            val y = centerY - counterOffset.y

            drawBitmapRect(canvas, counterBitmap, x, y, bitmapSizeX, bitmapSizeY)
        }
    }

    override val iconRes: Int
        get() = R.drawable.ic_promo_ring

    override val startColor: String
        get() = "#a751b8"

    override val endColor: String
        get() = "#FF99AA"
}
