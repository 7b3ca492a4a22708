/*
 * Animator property for TouchRippleDrawable's background circle scale; writes go through the
 * companion setter, which stores the value and redraws.
 */
package com.vk.video.drawable

import android.util.FloatProperty

internal class RadiusProperty(propertyName: String) : FloatProperty<TouchRippleDrawable>(propertyName) {

    override fun get(obj: TouchRippleDrawable): Float = TouchRippleDrawable.getRadius(obj)

    override fun setValue(obj: TouchRippleDrawable, value: Float) = TouchRippleDrawable.setRadius(obj, value)
}
