/*
 * Sets up the wide group layout the same way as the other group header. It uses vertical
 * orientation and a GroupProfileButtons delegate, and its circular avatar switches placeholders,
 * tint colors and icon placement to the round variants.
 */
package com.vk.profile.head

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.vk.profile.buttons.GroupProfileButtons
import sova.x.R

class GroupWideProfileHead private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ProfileHeadView(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null, 0)

    override val layoutId: Int
        get() = R.layout.profile_head_group_wide
    override val viewDelegate = GroupProfileButtons(this)

    init {
        orientation = LinearLayout.VERTICAL
        setCircleAvatar(true)
    }

}
