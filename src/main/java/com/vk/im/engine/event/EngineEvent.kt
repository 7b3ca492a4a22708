package com.vk.im.engine.event

/**
 * Base of the events the engine publishes. [changerTag] names who made the change; [source] is the
 * object the dispatcher received it from.
 */
open class EngineEvent @JvmOverloads constructor(val changerTag: Any? = null) {

    @Volatile
    var source: Any? = null
}
