package com.vk.discover.promo.drawables

import android.content.Context
import android.graphics.Canvas
import sova.x.R

class NewsPromoDrawable(context: Context) : PromoDrawable(context) {

    override fun draw(canvas: Canvas) {
        // Draws nothing until isReady() returns true, so an unready drawable stays blank.
        if (isReady()) {
            drawContent(canvas)
        }
    }

    override fun getIconRes() = R.drawable.ic_promo_news_small

    override fun getStartColor() = "#f57758"

    override fun getEndColor() = "#ffd099"
}
