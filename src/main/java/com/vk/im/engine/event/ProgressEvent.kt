package com.vk.im.engine.event

/** Upload progress of attach [localId]: [current] of [total]. */
class ProgressEvent(val localId: Int, val current: Int, val total: Int) : EngineEvent(null) {
    override fun toString(): String = "ProgressEvent(localId=$localId, current=$current, total=$total)"
}
