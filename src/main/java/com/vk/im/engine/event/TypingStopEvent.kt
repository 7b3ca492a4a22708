package com.vk.im.engine.event

import com.vk.im.engine.models.Member

/** TypingManager: [member] stopped typing in dialog [dialogId]. */
class TypingStopEvent(tag: Any?, val dialogId: Int, val member: Member) : EngineEvent(tag) {
    override fun toString(): String = "TypingStopEvent(dialogId=$dialogId, member=$member)"
}
