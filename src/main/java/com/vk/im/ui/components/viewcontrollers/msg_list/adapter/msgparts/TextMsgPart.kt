/*
 * Renders the text part of a message. createView inflates the text view and attaches the click
 * handlers once. bind must run after it: it saves the message and listener that those handlers
 * read, and pushes the span listeners, text and time into the view.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.views.msg.MsgPartTextView
import com.vk.im.ui.views.msg.WithTime

class TextMsgPart(context: Context) : EntryRenderer() {

    /**
     * This is assigned only in createView, so calling bind first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: MsgPartTextView
    private var msg: Msg? = null
    private var listener: AdapterListener? = null

    override fun createView(inflater: LayoutInflater, group: ViewGroup): View {
        view = inflater.inflate(ResourceIds.layout.vkim_msg_part_text, group, false) as MsgPartTextView
        // A click is dropped when no message is bound or no listener is set.
        view.setOnClickListener {
            val m = msg
            if (m != null) {
                val l = listener ?: return@setOnClickListener
                l.onMsgClick(m.localId)
            }
        }
        // This always returns true, so a long press counts as handled even when no message is
        // bound.
        view.setOnLongClickListener {
            val m = msg
            if (m != null) {
                listener?.onMsgLongClick(m.localId)
            }
            true
        }
        return view
    }

    override fun bind(args: MsgPartBindArgs) {
        // This throws ClassCastException unless the message is a MsgFromUser.
        msg = args.msg as MsgFromUser
        listener = args.listener
        view.setOnSpanClickListener(args.onSpanClickListener)
        view.setOnSpanLongPressListener(args.onSpanLongPressListener)
        view.text = args.text

        bindTimeText(args, view as WithTime)
    }

}
