/*
 * Static messages promo drawable: nothing until its state is active, then the gradient oval across
 * the smaller bound with the small messages bitmap centred at its own size.
 */
package com.vk.discover.promo.drawables

import android.content.Context
import android.graphics.Canvas
import sova.x.R

class MessagesPromoDrawable(context: Context) : PromoDrawable(context) {

    override val iconRes: Int
        get() = R.drawable.ic_promo_messages_small
    override val startColor: String
        get() = "#5c77ff"
    override val endColor: String
        get() = "#99d0ff"

    override fun draw(canvas: Canvas) {
        if (!isActive) {
            return
        }
        drawIcon(canvas)
    }
}
