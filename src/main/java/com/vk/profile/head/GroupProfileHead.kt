/*
 * A vertical group profile header that inflates the group head layout and drives its buttons
 * through a GroupProfileButtons delegate. It marks the avatar as circular, so placeholders, tints
 * and icon placement use the round variants.
 */
package com.vk.profile.head

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.vk.profile.buttons.GroupProfileButtons
import sova.x.R

class GroupProfileHead private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ProfileHeadView(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null, 0)

    override val layoutId: Int
        get() = R.layout.profile_head_group
    override val viewDelegate = GroupProfileButtons(this)

    init {
        orientation = LinearLayout.VERTICAL
        setCircleAvatar(true)
    }

}
