/*
 * Animator property for TouchRippleDrawable's ripple radius; writes go through updateRippleRadius,
 * so any value below 50 resets the ripple and starts the fade-out.
 */
package com.vk.video.drawable

import android.util.FloatProperty

internal class RippleRadiusProperty(propertyName: String) : FloatProperty<TouchRippleDrawable>(propertyName) {

    override fun get(obj: TouchRippleDrawable): Float = TouchRippleDrawable.getRippleRadius(obj)

    override fun setValue(obj: TouchRippleDrawable, value: Float) = TouchRippleDrawable.setRippleRadius(obj, value)
}
