package com.vk.im.engine.event

/**
 * The engine (re)started with a new configuration: cached state must be reloaded.
 */
class EngineStartedEvent : EngineEvent() {
    override fun toString(): String = "EngineStartedEvent()"
}
