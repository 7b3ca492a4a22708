package com.vk.im.engine.event

import com.vk.im.engine.models.Member

/** TypingManager: [member] started typing in dialog [dialogId]. */
class TypingStartEvent(tag: Any?, val dialogId: Int, val member: Member) : EngineEvent(tag) {
    override fun toString(): String = "TypingStartEvent(dialogId=$dialogId, member=$member)"
}
