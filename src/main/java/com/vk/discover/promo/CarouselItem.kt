/*
 * Holds one carousel image with its base angle, anchor and current positions, size and focus.
 */
package com.vk.discover.promo

import android.graphics.PointF
import com.vk.discover.promo.drawables.PromoDrawable

class CarouselItem(val drawable: PromoDrawable, val angle: Double = 0.0, val anchor: PointF = PointF(), val current: PointF = PointF(), var size: Int, var focused: Boolean = true)
