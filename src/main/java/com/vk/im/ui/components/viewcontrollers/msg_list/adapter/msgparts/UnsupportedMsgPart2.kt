/*
 * Renders a placeholder for an unsupported attachment: a two-row icon view from its own layout,
 * with only the time text filled in from the bind arguments.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView

class UnsupportedMsgPart2 : EntryRenderer() {
    private lateinit var iconView: MsgPartIconTwoRowView

    private var listener: AdapterListener? = null
    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private var attach: Attach? = null

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        // createView must run before bind, because iconView is lateinit and assigned only here.
        iconView = inflater.inflate(R.layout.vkim_msg_part_msg_unsupported, parent, false) as MsgPartIconTwoRowView
        return iconView
    }

    override fun bind(bindArgs: MsgPartBindArgs) {
        listener = bindArgs.listener
        msg = bindArgs.msg
        fwdMsg = bindArgs.fwdMsg
        // Nothing beyond the time text is drawn, so the attachment's own content is not shown.
        attach = bindArgs.attach
        bindTimeText(bindArgs, iconView)
    }
}
