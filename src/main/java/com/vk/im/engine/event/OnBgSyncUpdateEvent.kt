/*
 * A tagged background-sync update signal with no payload; toString leaves out the tag.
 */
package com.vk.im.engine.event

class OnBgSyncUpdateEvent(tag: Any?) : EngineEvent(tag) {
    override fun toString(): String = "OnBgSyncUpdateEvent()"
}
