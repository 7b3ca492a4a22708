package com.vk.im.engine.event

/** The sync state of message [msgLocalId] in dialog [dialogId] changed (sending, sent, failed). */
class MsgSyncStateEvent(tag: Any?, val dialogId: Int, val msgLocalId: Int) : EngineEvent(tag) {
    override fun toString(): String = "MsgSyncStateEvent(dialogId=$dialogId, msgLocalId=$msgLocalId)"
}
