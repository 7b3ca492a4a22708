package com.vk.im.ui.components.viewcontrollers.msg_list

import android.support.annotation.FloatRange
import android.support.annotation.UiThread
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener

/**
 * Relays adapter events to the controller's callback. While getCallback() returns null, every
 * event is dropped silently.
 */
@UiThread
class MsgListCallbacks(private val presenter: MsgListController) : AdapterListener {
    override fun onItemClick(position: Int) {
        presenter.getCallback()?.onItemClick(position)
    }

    override fun onItemLongClick(position: Int) {
        presenter.getCallback()?.onItemLongClick(position)
    }

    override fun onFwdAttachClick(msg: Msg, fwdMsg: FwdMsg?, attach: Attach) {
        presenter.getCallback()?.onFwdAttachClick(msg, fwdMsg, attach)
    }

    override fun onAttachLongClick(msg: Msg, fwdMsg: FwdMsg?, attach: Attach) {
        // A long click on an attachment reaches the callback as onMsgAttachClick, and fwdMsg is
        // not passed on.
        presenter.getCallback()?.onMsgAttachClick(msg, attach)
    }

    override fun onAudioClick(attachments: MessageAttachments, audio: AttachAudio) {
        presenter.getCallback()?.onAudioClick(attachments, audio)
    }

    override fun onAudioLongClick(attachments: MessageAttachments, audio: AttachAudio) {
        presenter.getCallback()?.onAudioLongClick(attachments, audio)
    }

    /**
     * progress is a fraction from 0.0 to 1.0 and is passed through unchanged.
     */
    override fun onAudioProgress(attachments: MessageAttachments, audio: AttachAudio, @FloatRange(from = 0.0, to = 1.0) progress: Float) {
        presenter.getCallback()?.onAudioProgress(attachments, audio, progress)
    }

    override fun onAudioMsgClick(attachments: MessageAttachments, msg: AttachAudioMsg) {
        presenter.getCallback()?.onAudioMsgClick(attachments, msg)
    }

    override fun onAudioMsgLongClick(attachments: MessageAttachments, msg: AttachAudioMsg) {
        presenter.getCallback()?.onAudioMsgLongClick(attachments, msg)
    }

    override fun onAudioMsgProgress(attachments: MessageAttachments, msg: AttachAudioMsg, progress: Float) {
        presenter.getCallback()?.onAudioMsgProgress(attachments, msg, progress)
    }

    override fun onMsgAttachClick(msg: Msg, attach: Attach) {
        // Only the attach reaches the callback, and msg is not passed on.
        presenter.getCallback()?.onAttachClick(attach)
    }

    override fun onStickerClick(msg: Msg, sticker: Sticker) {
        presenter.getCallback()?.onStickerClick(msg, sticker)
    }

    override fun onMemberClick(member: Member) {
        presenter.getCallback()?.onMemberClick(member)
    }
}
