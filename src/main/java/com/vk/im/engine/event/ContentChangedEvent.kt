package com.vk.im.engine.event

/** The stored content changed as a whole (a long poll gap was refetched, the cache was reset): reload. */
class ContentChangedEvent(tag: Any?) : EngineEvent(tag) {
    override fun toString(): String = "ContentChangedEvent(changerTag=$changerTag)"
}
