package com.vk.im.ui.components.msg_list

import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser

/**
 * What MsgListComponent tells its host, the chat screen: quoted and edited messages, clicked
 * attachments, the selection, and whether the history is refreshing (the header's info is muted).
 */
interface MsgListCallbacks {
    fun onQuoteMessages(messages: Collection<Msg>)
    fun onEditMessage(msg: MsgFromUser)
    fun isNormalState(): Boolean
    fun onAttachClick(attaches: MessageAttachments, attach: Attach)
    fun onInfoOnlineChanged(isOnline: Boolean)
    fun onSelectedMsgsChanged(selectedMsgs: List<Msg>)
}
