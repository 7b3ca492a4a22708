package com.vk.discover.promo.drawables

import android.content.Context
import android.graphics.Canvas
import sova.x.R

class NewsPromoDrawable(context: Context) : PromoDrawable(context) {

    override fun draw(canvas: Canvas) {
        // Draws nothing until the drawable is active, so an unready drawable stays blank.
        if (isActive) {
            drawIcon(canvas)
        }
    }

    override val iconRes: Int
        get() = R.drawable.ic_promo_news_small

    override val startColor: String
        get() = "#f57758"

    override val endColor: String
        get() = "#ffd099"
}
