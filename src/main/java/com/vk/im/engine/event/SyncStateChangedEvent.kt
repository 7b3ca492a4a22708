package com.vk.im.engine.event

import com.vk.im.engine.models.SyncState

/** The environment's sync state changed (the dialogs header shows it). */
class SyncStateChangedEvent(@JvmField val syncState: SyncState) : EngineEvent() {
    override fun toString(): String = "SyncStateChangedEvent(syncState=$syncState)"
}
