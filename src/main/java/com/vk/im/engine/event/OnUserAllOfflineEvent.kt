/*
 * A tagged signal with no payload; toString includes the changer tag.
 */
package com.vk.im.engine.event

class OnUserAllOfflineEvent(tag: Any?) : EngineEvent(tag) {
    override fun toString(): String = "OnUserAllOfflineEvent(changerTag=$changerTag)"
}
