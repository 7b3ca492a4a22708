/*
 * Renders a message part with no attachment content as a MsgPartTextView, forwarding taps and long
 * presses to the AdapterListener by the bound message's localId and showing the time text. bind
 * must run before any click arrives, since msg is lateinit and reading it earlier throws.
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
import com.vk.im.ui.views.msg.MsgPartTextView
import com.vk.im.ui.views.msg.WithTime

class EmptyMsgPart : EntryRenderer() {
    private var listener: AdapterListener? = null
    private lateinit var msg: Msg
    private var fwdMsg: FwdMsg? = null
    private var attach: Attach? = null

    private lateinit var view: MsgPartTextView

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        view = inflater.inflate(R.layout.vkim_msg_part_empty, parent, false) as MsgPartTextView
        view.setOnClickListener {
            val listener = listener
            if (listener != null) {
                listener.onMsgClick(msg.localId)
            }
        }
        view.setOnLongClickListener {
            val listener = listener
            if (listener != null) {
                listener.onMsgLongClick(msg.localId)
            }
            // The long press counts as handled only when a listener is set.
            listener != null
        }
        return view
    }

    override fun bind(args: MsgPartBindArgs) {
        listener = args.listener
        msg = args.msg
        fwdMsg = args.fwdMsg
        attach = args.attach
        // The cast requires the inflated MsgPartTextView to also implement WithTime; bindTimeText
        // then fills in the time from args.
        bindTimeText(args, view as WithTime)
    }
}
