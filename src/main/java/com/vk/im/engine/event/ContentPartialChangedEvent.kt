package com.vk.im.engine.event

import com.vk.im.engine.models.Peer

/** A page of the dialogs list was refreshed from the server: [count] dialogs from [since] on. */
class ContentPartialChangedEvent(tag: Any?, val since: Peer, val count: Int) : EngineEvent(tag) {
    override fun toString(): String = "ContentPartialChangedEvent(since=$since, count=$count)"
}
