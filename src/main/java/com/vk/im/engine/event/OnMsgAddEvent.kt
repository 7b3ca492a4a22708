/*
 * Announces that messages were added to one dialog, carrying the changer tag, the dialog id and
 * the message list.
 */
package com.vk.im.engine.event

import com.vk.im.engine.models.messages.Msg

/**
 * Событие об добавлении сообщений в диалог
 */
class OnMsgAddEvent(changerTag: Any?,
        val dialogId: Int,
        val msgList: List<Msg>
) : EngineEvent(changerTag) {

    override fun toString(): String = "OnMsgAddEvent{changerTag=$changerTag, dialogId=$dialogId, msgList=$msgList}"
}
