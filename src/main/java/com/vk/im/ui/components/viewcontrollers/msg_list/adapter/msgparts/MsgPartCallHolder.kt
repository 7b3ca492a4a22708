/*
 * Renders a call attachment in a two-row view. bind() stores the message, the forwarded message,
 * the listener and the AttachCall. The click listeners set once in createView read those fields,
 * so a tap reports whatever was bound last. The title says outgoing when the call's initiator
 * equals the current member.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.setClickListener
import com.vk.im.engine.models.CallState
import com.vk.im.engine.models.attaches.AttachCall
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.formatters.DurationFormatter
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView

/**
 * A call in the history: outgoing or incoming, then its length, or missed, cancelled, declined or
 * failed. A tap opens the call options of the attach.
 */
class MsgPartCallHolder(private val view: MsgPartIconTwoRowView) : EntryRenderer() {
    private val context = view.context
    private val durationFormatter = DurationFormatter()

    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private var call: AttachCall? = null
    private var listener: AdapterListener? = null

    /**
     * Before the first bind the fields are null, so taps then do nothing.
     */
    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        view.setClickListener(View.OnClickListener {
            val msg = msg ?: return@OnClickListener
            val call = call ?: return@OnClickListener
            listener?.onAttachClick(msg, fwdMsg, call)
        })
        // Always returns true, consuming the long press even when nothing is bound.
        view.setOnLongClickListener {
            val msg = msg
            val call = call
            if (msg != null && call != null) listener?.onAttachLongClick(msg, fwdMsg, call)
            true
        }
        return view
    }

    override fun bind(args: MsgPartBindArgs) {
        msg = args.msg
        fwdMsg = args.fwdMsg
        listener = args.listener
        // The cast throws if this part is bound to another attach type.
        val call = args.attach as AttachCall
        this.call = call

        val isOutgoing = call.initiator == args.currentMember
        view.setTitleText(context.getString(if (isOutgoing) R.string.vkim_msg_list_call_outgoing else R.string.vkim_msg_list_call_incoming))
        // Order matters here. An incoming call that is neither ERROR nor DONE always shows missed,
        // so cancelled and declined appear only for outgoing calls. An outgoing call in any other
        // state gets an empty subtitle.
        view.setSubtitleText(when {
            call.state == CallState.ERROR -> context.getString(R.string.vkim_msg_list_call_error)
            call.state == CallState.DONE -> durationFormatter.formatDuration(call.duration)
            !isOutgoing -> context.getString(R.string.vkim_msg_list_call_missed)
            call.state == CallState.CANCELLED -> context.getString(R.string.vkim_msg_list_call_cancelled)
            call.state == CallState.DECLINED -> context.getString(R.string.vkim_msg_list_call_declined)
            else -> ""
        })
        bindTimeText(args, view)
    }
}
