/*
 * Animator property for a TouchRippleDrawable's background alpha: it reads the background paint's
 * alpha and writes through setAlpha, which redraws.
 */
package com.vk.video.drawable

import android.util.IntProperty

internal class AlphaProperty(propertyName: String) : IntProperty<TouchRippleDrawable>(propertyName) {

    override fun get(obj: TouchRippleDrawable): Int = TouchRippleDrawable.getBackgroundPaint(obj).alpha

    override fun setValue(obj: TouchRippleDrawable, value: Int) = obj.setAlpha(value)
}
