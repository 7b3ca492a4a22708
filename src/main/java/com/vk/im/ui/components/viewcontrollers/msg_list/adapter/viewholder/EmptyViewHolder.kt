/*
 * A holder that shows its layout unchanged: `bind` reads nothing from the item and sets nothing on
 * the view.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder

import android.view.View
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.BaseMsgHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListItem

class EmptyViewHolder(view: View) : BaseMsgHolder(view) {
    private val itemView = view

    override fun bind(item: MsgListItem) {
        // Do nothing
    }

    companion object
}
