package com.vk.sharing.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.imageloader.view.VKImageView
import com.vk.sharing.target.Target

/**
 * One target (a user or a community) as a round-photo tile with its name under it; a selected target is drawn
 * fully opaque, the others dimmed.
 */
class TargetView(context: Context) : LinearLayout(context) {

    private val icon = VKImageView(context)
    private val name = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(icon, LayoutParams(Screen.dp(48), Screen.dp(48)))
        name.maxLines = 1
        name.gravity = Gravity.CENTER
        addView(name, LayoutParams(Screen.dp(64), LayoutParams.WRAP_CONTENT))
    }

    fun setIconContentDescription(description: CharSequence?) {
        icon.contentDescription = description
    }

    fun setTarget(target: Target) {
        icon.load(target.photo)
        name.text = target.name
        alpha = if (target.selected) 1f else 0.6f
    }
}
