/*
 * Shows a sticker attachment with a placeholder, optional animation and a time label. It tints the
 * sticker when the message is selected and passes taps and long presses to the adapter listener.
 * The view and its click handlers are set up once at construction, and bind swaps in the message,
 * forward and sticker those handlers read. onStickerStateChanged lets the adapter change the
 * animation state without a full rebind.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.graphics.ColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.drawables.PlaceholderDrawable
import com.vk.im.ui.views.SelectionColorFilter
import com.vk.im.ui.views.sticker.ImStickerView
import com.vk.im.ui.views.sticker.StickerAnimationState

class StickerMsgPart(private val rootView: View) : EntryRenderer() {
    companion object {
        fun createFor(parent: ViewGroup): StickerMsgPart {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.vkim_msg_part_sticker, parent, false)
            return StickerMsgPart(view)
        }
    }

    private val context = rootView.context
    private val stickerView = rootView.findViewById<ImStickerView>(R.id.image)
    private val timeView = rootView.findViewById<TextView>(R.id.time)

    /**
     * Created only the first time a selected message is bound.
     */
    private val selectionColorFilter: ColorFilter by lazy { SelectionColorFilter(context) }

    private var listener: AdapterListener? = null
    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private var sticker: AttachSticker? = null

    init {
        stickerView.setPlaceholder(PlaceholderDrawable(context))
        stickerView.setClickListener {
            listener?.onAttachClick(msg!!, fwdMsg, sticker!!)
        }
        // Returns false without a listener, leaving the long press unhandled.
        stickerView.setOnLongClickListener {
            listener?.let {
                it.onAttachLongClick(msg!!, fwdMsg, sticker!!)
                true
            } ?: false
        }
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View = rootView

    override fun bind(bindArgs: MsgPartBindArgs) {
        msg = bindArgs.msg
        fwdMsg = bindArgs.fwdMsg
        val sticker = bindArgs.attach as AttachSticker
        this.sticker = sticker
        listener = bindArgs.listener

        stickerView.setAnimationLoader(bindArgs.stickerAnimationLoader)
        // bind requires the attachment to carry a sticker. The callback stores the sticker value
        // it receives on the bound attachment and reports it, with this bind's message, through
        // onStickerClick.
        stickerView.setSticker(sticker.sticker!!) {
            this.sticker?.sticker = it
            bindArgs.listener?.onStickerClick(bindArgs.msg, it)
        }
        // Passing null clears any tint left on this reused view from a previously bound selected
        // message.
        stickerView.setColorFilter(if (bindArgs.isSelected) selectionColorFilter else null)
        stickerView.setAnimationState(bindArgs.stickerState)
        bindTimeText(bindArgs, timeView)
    }

    override fun onStickerStateChanged(state: StickerAnimationState) {
        stickerView.setAnimationState(state)
    }
}
