/*
 * Turns a chat input bar into a banner that cannot be typed in. The banner shows either a centered
 * message or a start-aligned error with an icon. The layout is inflated once in init, and the text
 * and icon views are kept. setContent and showError each rewrite every property either of them
 * touches: text, font, color, icon visibility, background and child gravity. So either can follow
 * the other without leftover state. Both treat the layout's first child as the text container.
 */
package com.vk.common.view.chat

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.support.annotation.ColorRes
import android.support.annotation.StringRes
import android.support.v4.widget.ImageViewCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.vk.extensions.find
import sova.x.R

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be
 * created from code or from XML.
 */
class WriteBarDisabled @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val iconView: ImageView

    init {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(context).inflate(R.layout.write_bar_disabled, this, true)
        titleView = find(R.id.text)
        iconView = find(R.id.icon)
        // A clickable view consumes touch events, so touches on the banner do not reach views
        // beneath it.
        isClickable = true
    }

    fun setContent(title: CharSequence, isPrimary: Boolean) {
        // Primary gives white text on accent blue; otherwise it is gray text on white. Either way
        // the icon is hidden and the text is centered.
        val textColor = if (isPrimary) resolveColor(R.color.white)     else resolveColor(R.color.subhead_gray)
        val bgColor   = if (isPrimary) resolveColor(R.color.accent_blue) else resolveColor(R.color.white)
        titleView.text = title
        titleView.typeface = loadFont(R.string.fontRobotoMedium)
        titleView.setTextColor(textColor)
        iconView.visibility = View.GONE
        setBackgroundColor(bgColor)
        setChildGravity(Gravity.CENTER)
    }

    private fun loadFont(@StringRes fontFamily: Int) = Typeface.create(context.getString(fontFamily), Typeface.NORMAL)

    private fun resolveColor(@ColorRes color: Int): Int = context.resources.getColor(color)

    private fun setChildGravity(gravity: Int) {
        // This expects the first child's params to be FrameLayout.LayoutParams, which holds for a
        // child inflated into this FrameLayout; any other type makes the cast throw.
        val text = getChildAt(0)
        val textLayoutParams = text.layoutParams as FrameLayout.LayoutParams
        textLayoutParams.gravity = gravity
    }

    companion object {
        /**
         * JvmStatic lets Java call this as WriteBarDisabled.showError. It writes the passed view's
         * private members directly, giving regular gray text next to an orange-tinted error icon
         * on white, aligned to start.
         */
        @JvmStatic
        fun showError(disabled: WriteBarDisabled, title: CharSequence, flags: Int, mask: Int) {
            disabled.titleView.text = title
            disabled.titleView.typeface = disabled.loadFont(R.string.fontRobotoRegular)
            disabled.titleView.setTextColor(disabled.resolveColor(R.color.subhead_gray))
            disabled.iconView.visibility = View.VISIBLE
            disabled.iconView.setImageResource(R.drawable.ic_error_outline_28)
            // ImageViewCompat applies the tint list through one call across API levels.
            ImageViewCompat.setImageTintList(disabled.iconView, ColorStateList.valueOf(disabled.resolveColor(R.color.orange)))
            disabled.setBackgroundColor(disabled.resolveColor(R.color.white))
            disabled.setChildGravity(Gravity.START)
        }
    }
}
