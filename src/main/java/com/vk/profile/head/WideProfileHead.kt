/*
 * A horizontal user profile header with a circular avatar. It inflates the wide layout and binds
 * buttons through UserProfileButtons, with 24dp of top and bottom padding set in code.
 */
package com.vk.profile.head

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.vk.core.util.Screen
import com.vk.profile.buttons.UserProfileButtons
import sova.x.R

class WideProfileHead private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ProfileHeadView(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null, 0)

    override val layoutId: Int
        get() = R.layout.profile_head_wide
    override val viewDelegate = UserProfileButtons(this)

    init {
        // Set during construction, so every later placeholder and avatar call uses the light tints
        // and round placement.
        setCircleAvatar(true)
        orientation = LinearLayout.HORIZONTAL
        val padding = Screen.dp(24)
        setPadding(0, padding, 0, padding)
    }

}
