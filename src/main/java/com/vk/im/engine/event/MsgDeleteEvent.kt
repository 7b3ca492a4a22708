package com.vk.im.engine.event

import com.vk.im.engine.models.messages.Msg

/** Messages [msgIds] of dialog [dialogId] were deleted (the message list drops them). */
class MsgDeleteEvent(tag: Any?, val dialogId: Int, val msgIds: List<Msg>) : EngineEvent(tag) {
    override fun toString(): String = "MsgDeleteEvent(dialogId=$dialogId, count=${msgIds.size})"
}
