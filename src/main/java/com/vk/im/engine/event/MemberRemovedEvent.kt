package com.vk.im.engine.event

import com.vk.im.engine.models.Member

/** [member] was removed from chat [id] (kicked or left). */
class MemberRemovedEvent(tag: Any?, val id: Int, val member: Member) : EngineEvent(tag) {
    override fun toString(): String = "MemberRemovedEvent(id=$id, member=$member)"
}
