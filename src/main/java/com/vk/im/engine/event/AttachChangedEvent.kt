package com.vk.im.engine.event

import com.vk.im.engine.models.attaches.Attach

/** An attach of a message being sent changed (uploaded, failed): the message list shows the new one. */
class AttachChangedEvent(tag: Any?, val attach: Attach) : EngineEvent(tag) {
    override fun toString(): String = "AttachChangedEvent(attach=$attach)"
}
