/*
 * Stores colours under string tags and applies them to views, drawables and text. Each apply
 * method sets the colour right away. Each animate method returns an ObjectAnimator built by
 * AnimationUtils2.ofArgb on one of three Property objects. Every lookup needs the tag to have been
 * set first.
 */
package com.vk.common.animation

import android.animation.ObjectAnimator
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.Property
import android.view.View
import android.widget.TextView
import com.vk.core.util.AnimationUtils2
import java.util.HashMap

class ThemeColors {

    private val colors = HashMap<String, Int>()

    /**
     * Setting the same tag again replaces the earlier colour; the method returns this for
     * chaining.
     */
    fun setColor(tag: String, color: Int): ThemeColors {
        colors.put(tag, color)
        return this
    }

    fun getColor2(tag: String): Int {
        // The !! throws a NullPointerException when the tag was never set.
        return colors.get(tag)!!
    }

    fun applyBackground(v: View, tag: String) {
        v.setBackgroundColor(getColor2(tag))
    }

    fun animateBackground(v: View, tag: String): ObjectAnimator {
        return AnimationUtils2.ofArgb(v, backgroundColorProperty, getColor2(tag))
    }

    fun applyTint(d: Drawable, tag: String) {
        DrawableCompat.setTint(d, getColor2(tag))
    }

    fun animateTint(d: Drawable, tag: String): ObjectAnimator {
        return AnimationUtils2.ofArgb(d, tintProperty, getColor2(tag))
    }

    fun applyTextColor(v: TextView, tag: String) {
        v.setTextColor(getColor2(tag))
    }

    fun animateTextColor(v: TextView, tag: String): ObjectAnimator {
        return AnimationUtils2.ofArgb(v, textColorProperty, getColor2(tag))
    }

    companion object {
        private val backgroundColorProperty = object: Property<View, Int>(Int::class.javaPrimitiveType!!, "backgroundColor") {
            // Reads a colour only from a ColorDrawable background; any other background reads as
            // 0.
            override fun get(o: View) = (o.background as? ColorDrawable)?.color ?: 0

            override fun set(o: View, color: Int) {
                o.setBackgroundColor(color)
            }
        }

        private val tintProperty = object: Property<Drawable, Int>(Int::class.javaPrimitiveType!!, "color") {
            // A tint cannot be read back from a Drawable, so this property always reads 0.
            override fun get(o: Drawable) = 0

            override fun set(o: Drawable, color: Int) {
                DrawableCompat.setTint(o, color)
            }
        }

        private val textColorProperty = object: Property<TextView, Int>(Int::class.javaPrimitiveType!!, "textColor") {
            override fun get(o: TextView) = o.currentTextColor

            override fun set(o: TextView, color: Int) {
                o.setTextColor(color)
            }
        }

        /**
         * Calling mutate() before wrapping means a later tint does not change the state shared by
         * other drawables loaded from the same resource.
         */
        fun wrapDrawable(d: Drawable): Drawable = DrawableCompat.wrap(d.mutate())
    }
}
