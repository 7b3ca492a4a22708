/*
 * Forwards adapter events to the callback held by MsgListController. presenter.callback is read
 * anew on every event, so a callback set or cleared later takes effect immediately. Several
 * adapter events share one callback method: track play and pause, audio message play and pause,
 * and article and attachment taps. The receiver therefore cannot tell these apart by method alone.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list

import android.support.annotation.FloatRange
import android.support.annotation.UiThread
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener

/**
 * Relays adapter events to the controller's callback. While callback is null, every event is
 * dropped silently.
 */
@UiThread
class MsgListCallbacks(private val presenter: MsgListController) : AdapterListener {
    override fun onMsgClick(localId: Int) {
        presenter.callback?.onItemClick(localId)
    }

    override fun onMsgLongClick(localId: Int) {
        presenter.callback?.onItemLongClick(localId)
    }

    /**
     * Taps are routed to onFwdAttachClick with fwdMsg passed through as given, including when it
     * is null.
     */
    override fun onAttachClick(msg: Msg, fwdMsg: FwdMsg?, attach: Attach) {
        presenter.callback?.onFwdAttachClick(msg, fwdMsg, attach)
    }

    override fun onArticleClick(msg: Msg, fwdMsg: FwdMsg?, article: AttachArticle) = onAttachClick(msg, fwdMsg, article)

    /**
     * A long press is routed to onMsgAttachClick, which takes no fwdMsg, so that argument is
     * dropped here.
     */
    override fun onAttachLongClick(msg: Msg, fwdMsg: FwdMsg?, attach: Attach) {
        presenter.callback?.onMsgAttachClick(msg, attach)
    }

    /** A tap on a failed or running upload asks to send the message again. */
    override fun onUploadClick(msg: Msg, attach: Attach) {
        presenter.callback?.onMsgAction(MsgAction.RETRY, msg)
    }

    /**
     * Tapping an upload's progress indicator sends the same RETRY action as onUploadClick.
     */
    override fun onUploadProgressClick(msg: Msg, attach: Attach) = onUploadClick(msg, attach)

    override fun onAudioPlayClick(attachments: MessageAttachments, audio: AttachAudio) {
        presenter.callback?.onAudioClick(attachments, audio)
    }

    override fun onAudioPauseClick(attachments: MessageAttachments, audio: AttachAudio) {
        presenter.callback?.onAudioClick(attachments, audio)
    }

    override fun onAudioLongClick(attachments: MessageAttachments, audio: AttachAudio) {
        presenter.callback?.onAudioLongClick(attachments, audio)
    }

    /**
     * progress is a fraction of the track from 0.0 to 1.0 and is passed through unchanged.
     */
    override fun onAudioSeek(attachments: MessageAttachments, audio: AttachAudio, @FloatRange(from = 0.0, to = 1.0) progress: Float) {
        presenter.callback?.onAudioProgress(attachments, audio, progress)
    }

    override fun onAudioPlayClick(attachments: MessageAttachments, audioMsg: AttachAudioMsg) {
        presenter.callback?.onAudioMsgClick(attachments, audioMsg)
    }

    override fun onAudioPauseClick(attachments: MessageAttachments, audioMsg: AttachAudioMsg) {
        presenter.callback?.onAudioMsgClick(attachments, audioMsg)
    }

    override fun onAudioMsgLongClick(attachments: MessageAttachments, audioMsg: AttachAudioMsg) {
        presenter.callback?.onAudioMsgLongClick(attachments, audioMsg)
    }

    /**
     * Seeks in an audio message go to onAudioMsgProgress, separately from track seeks, with
     * progress passed through as is.
     */
    override fun onAudioSeek(attachments: MessageAttachments, audioMsg: AttachAudioMsg, progress: Float) {
        presenter.callback?.onAudioMsgProgress(attachments, audioMsg, progress)
    }

    override fun onStickerClick(msg: Msg, sticker: Sticker) {
        presenter.callback?.onStickerClick(msg, sticker)
    }

    override fun onMemberClick(member: Member) {
        presenter.callback?.onMemberClick(member)
    }
}
