/*
 * Declares the operations a message list view offers. These are handlers for taps, long presses,
 * selection, reply and forward on messages; handlers for attachment, sticker, member and audio
 * events; lifecycle hooks; and two queries, getDialogId and getLogger.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list

import android.support.annotation.FloatRange
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.log.Logger
import com.vk.im.ui.components.common.MsgAction

interface MsgListView {
    fun getDialogId(): Long
    fun onAttachClick(attach: Attach)
    fun onMemberClick(member: Member)
    fun onMsgClick(msg: Msg)
    fun onMsgAttachClick(msg: Msg, attach: Attach)
    fun onFwdAttachClick(msg: Msg, fwdMsg: FwdMsg?, attach: Attach)
    fun onStickerClick(msg: Msg, sticker: Sticker)
    fun onMsgSelect(msg: Msg, selected: Boolean)
    fun onMsgAction(action: MsgAction, msg: Msg)
    fun onObjectClick(obj: Any)
    fun onObjectScrolled(obj: Any, direction: Direction)
    fun onAudioClick(attachments: MessageAttachments, audio: AttachAudio)
    /**
     * progress is a fraction from 0.0 to 1.0 of the audio track.
     */
    fun onAudioProgress(attachments: MessageAttachments, audio: AttachAudio, @FloatRange(from = 0.0, to = 1.0) progress: Float)
    fun onAudioMsgClick(attachments: MessageAttachments, msg: AttachAudioMsg)
    /**
     * progress is a fraction from 0.0 to 1.0 of the audio message.
     */
    fun onAudioMsgProgress(attachments: MessageAttachments, msg: AttachAudioMsg, @FloatRange(from = 0.0, to = 1.0) progress: Float)
    /**
     * Receives a plain Int rather than a Msg, unlike onMsgClick.
     */
    fun onItemClick(position: Int)
    fun getLogger(): Logger
    fun onMsgLongClick(msg: Msg)
    fun onAudioLongClick(attachments: MessageAttachments, audio: AttachAudio)
    fun onAudioMsgLongClick(attachments: MessageAttachments, msg: AttachAudioMsg)
    fun onItemLongClick(position: Int)
    fun onStart()
    fun onMsgReply(msg: Msg)
    fun onStop()
    fun onMsgForward(msg: Msg)
    fun onPause()
    fun onDestroy()
}
