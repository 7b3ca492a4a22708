package com.vk.im.engine.event

/** Message [msgLocalId] of dialog [dialogId] could not be sent. */
class MsgSendFailedEvent(tag: Any?, val dialogId: Int, val msgLocalId: Int, val error: Throwable) : EngineEvent(tag) {
    override fun toString(): String = "MsgSendFailedEvent(dialogId=$dialogId, msgLocalId=$msgLocalId, error=$error)"
}
