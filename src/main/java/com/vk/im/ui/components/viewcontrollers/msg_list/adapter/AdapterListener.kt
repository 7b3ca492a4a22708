/*
 * Declares the callbacks that a message list adapter and its item views call when the user clicks,
 * long-clicks or seeks on messages, members, stickers, attaches, articles, uploads and audio.
 * Whole-message events pass only the message local id. Attach events pass the message, the
 * forwarded message that holds the attach if there is one, and the attach. Audio events pass the
 * attachment set together with the track.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.support.annotation.FloatRange

import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments

interface AdapterListener {
    fun onMsgClick(localId: Int)
    fun onMemberClick(member: Member)
    fun onStickerClick(msg: Msg, sticker: Sticker)
    /**
     * [fwdMsg] is the forwarded message that holds [attach], or null when [msg] holds it itself.
     */
    fun onAttachClick(msg: Msg, fwdMsg: FwdMsg?, attach: Attach)
    fun onArticleClick(msg: Msg, fwdMsg: FwdMsg?, article: AttachArticle)
    fun onUploadClick(msg: Msg, attach: Attach)
    fun onUploadProgressClick(msg: Msg, attach: Attach)
    fun onAudioPlayClick(attachments: MessageAttachments, audio: AttachAudio)
    fun onAudioPauseClick(attachments: MessageAttachments, audio: AttachAudio)
    /**
     * progress is the seek position as a fraction of the track, from 0.0 at the start to 1.0 at
     * the end; the voice message overloads below use the same range.
     */
    fun onAudioSeek(attachments: MessageAttachments, audio: AttachAudio, @FloatRange(from = 0.0, to = 1.0) progress: Float)
    fun onAudioPlayClick(attachments: MessageAttachments, audioMsg: AttachAudioMsg)
    fun onAudioPauseClick(attachments: MessageAttachments, audioMsg: AttachAudioMsg)
    fun onAudioSeek(attachments: MessageAttachments, audioMsg: AttachAudioMsg, @FloatRange(from = 0.0, to = 1.0) progress: Float)

    fun onMsgLongClick(localId: Int)
    fun onAttachLongClick(msg: Msg, fwdMsg: FwdMsg?, attach: Attach)
    fun onAudioLongClick(attachments: MessageAttachments, audio: AttachAudio)
    fun onAudioMsgLongClick(attachments: MessageAttachments, audioMsg: AttachAudioMsg)
}
