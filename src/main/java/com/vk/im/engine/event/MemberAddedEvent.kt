package com.vk.im.engine.event

import com.vk.im.engine.models.Member

/** [member] was added to chat [id] (the chat header counts it in). */
class MemberAddedEvent(tag: Any?, val id: Int, val member: Member) : EngineEvent(tag) {
    override fun toString(): String = "MemberAddedEvent(id=$id, member=$member)"
}
