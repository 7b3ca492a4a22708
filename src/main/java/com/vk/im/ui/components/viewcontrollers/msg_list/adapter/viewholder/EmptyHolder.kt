/*
 * Binds nothing, so the view shows only what its layout provides, whatever item is passed.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder

import android.view.View
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.BaseMsgHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListItem

class EmptyHolder(view: View) : BaseMsgHolder(view) {
    override fun bind(item: MsgListItem) {
        // do nothing
    }

    companion object
}
