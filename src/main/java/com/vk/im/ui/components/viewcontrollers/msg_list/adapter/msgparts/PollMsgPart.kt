/*
 * Shows a poll attachment in a two-row icon view, with the emoji-processed poll question as the
 * title plus time text, and forwards taps and long presses to the adapter listener. createFor
 * inflates the view up front. createView wires the click handlers and returns the view, and bind
 * stores the message, forward, poll and listener those handlers read.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.setClickListener
import com.vk.emoji.EmojiManager
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView

class PollMsgPart private constructor(private val iconView: MsgPartIconTwoRowView) : EntryRenderer() {
    companion object {
        fun createFor(parent: ViewGroup): PollMsgPart {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.vkim_msg_part_icon_two_row, parent, false) as MsgPartIconTwoRowView
            return PollMsgPart(view)
        }
    }

    private val context = iconView.context
    private val emoji = EmojiManager.getInstance(context)

    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private var poll: AttachPoll? = null

    private var listener: AdapterListener? = null

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        // Both handlers read their fields at click time, so they must fire only after bind, with
        // msg and poll asserted non-null.
        iconView.setClickListener(View.OnClickListener {
            listener?.onAttachClick(msg!!, fwdMsg, poll!!)
        })
        iconView.setOnLongClickListener {
            listener?.onAttachLongClick(msg!!, fwdMsg, poll!!)
            // The long press is reported as handled even when no listener is bound.
            true
        }
        return iconView
    }

    override fun bind(bindArgs: MsgPartBindArgs) {
        msg = bindArgs.msg
        fwdMsg = bindArgs.fwdMsg
        val poll = bindArgs.attach as AttachPoll
        this.poll = poll
        listener = bindArgs.listener

        // The title is the question of the poll nested inside the attachment.
        val title = poll.poll.question
        iconView.setTitleText(emoji.replaceEmoji(title))

        bindTimeText(bindArgs, iconView)
    }
}
