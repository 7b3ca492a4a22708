package com.vk.im.engine.event

import com.vk.im.engine.internal.causation.Causation

/**
 * Causation is kept out of toString; no tag passed.
 */
class OnHistoryCorruptionDetectedEvent(val causation: Causation) : EngineEvent() {

    override fun toString(): String = "OnHistoryCorruptionDetectedEvent"
}
