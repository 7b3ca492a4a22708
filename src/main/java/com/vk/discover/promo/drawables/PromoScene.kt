/*
 * Owns the promo drawables and the three animators and wires them together: each start method
 * forwards an animator's per-frame values to one drawable's setter, and resetAnimations cancels
 * all three and restores rest values. drawScene paints only the primary menu, ring and magnifier,
 * in that order, so later ones land on top. createController exposes five drawables plus the
 * secondary menu as the foreground.
 */
package com.vk.discover.promo.drawables

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable

class PromoScene(context: Context, callback: Drawable.Callback) {

    class ImageController(
            val drawables: List<PromoDrawable>,
            val foreground: PromoDrawable)

    private val ring = RingPromoDrawable(context)
    private val magnify = MagnifyPromoDrawable(context)
    private val menuPrimary = MenuPromoDrawable(context)
    private val news = NewsPromoDrawable(context)
    private val messages = MessagesPromoDrawable(context)
    private val menuSecondary = MenuPromoDrawable(context)
    private val pulseAnimator = PulseAnimator()
    private val scaleAnimator = ScaleAnimator()
    private val barsAnimator = BarsAnimator()

    /**
     * Only these four get the host callback, so only their invalidateSelf calls reach it; news and
     * messages get none.
     */
    init {
        ring.callback = callback
        magnify.callback = callback
        menuPrimary.callback = callback
        menuSecondary.callback = callback
    }

    /**
     * Each call makes a new controller over the same drawable instances, so a change through one
     * is seen by all.
     */
    fun createController(): ImageController {
        return ImageController(
                listOf(menuPrimary, ring, magnify, news, messages),
                menuSecondary)
    }

    fun drawScene(canvas: Canvas) {
        menuPrimary.draw(canvas)
        ring.draw(canvas)
        magnify.draw(canvas)
    }

    fun startPulseAnimation() {
        pulseAnimator.start(object : PulseAnimator.ProgressCallback {

            override fun onValueChanged(value: Float) {
                ring.setScale(value)
            }

            override fun onPhaseChanged(value: Float) {
                ring.setRotation(value)
            }

        })
    }

    fun startScaleAnimation() {
        scaleAnimator.start(object : ScaleAnimator.Callback {

            override fun onScaleChanged(scale: Float) {
                magnify.setScale(scale)
            }

        })
    }

    fun startBarsAnimation() {
        barsAnimator.start(object : BarsAnimator.Callback {

            override fun onBarChanged(index: Int, value: Float) {
                menuPrimary.setBarValue(index, value)
            }

        })
    }

    /**
     * Cancelling alone would leave the last animated frame on screen; the setters restore scale 1,
     * rotation 0 and unshifted bars.
     */
    fun resetAnimations() {
        scaleAnimator.cancel()
        magnify.setScale(1f)

        pulseAnimator.cancel()
        ring.setRotation(0f)
        ring.setScale(1f)

        barsAnimator.cancel()
        menuPrimary.reset()
    }

}
