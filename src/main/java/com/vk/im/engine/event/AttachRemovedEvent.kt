package com.vk.im.engine.event

/** The upload of attach [localMsgId] (its local id) ended: its progress is no longer shown. */
class AttachRemovedEvent(val localMsgId: Int) : EngineEvent(null) {
    override fun toString(): String = "AttachRemovedEvent(localMsgId=$localMsgId)"
}
