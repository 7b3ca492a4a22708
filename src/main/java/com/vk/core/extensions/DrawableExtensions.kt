/*
 * Tints a drawable with one colour through a colour filter; tint is another name for applyTint.
 */
package com.vk.core.extensions

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt

/** Colours a drawable with one colour. */
object DrawableExtensions {

    @JvmStatic
    fun applyTint(drawable: Drawable, @ColorInt color: Int) {
        // SRC_IN keeps the drawable's alpha and paints its opaque parts in the colour.
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    @JvmStatic
    fun tint(drawable: Drawable, @ColorInt color: Int) = applyTint(drawable, color)
}
