package com.vk.im.engine.commands

import com.vk.im.engine.EngineApi

/**
 * A unit of work that the engine runs on its environment.
 */
interface Command<V> {
    /** Readable name for logs. */
    val name: String

    /** The object whose action caused this command; set before it is queued. */
    val causation: Any?

    fun prepare(causation: Any?)

    /** Name of the queue a command runs in on the background executor; null runs it on the shared pool. */
    fun getQueueName(): String? = null

    @Throws(Exception::class)
    fun execute(env: EngineApi): V
}
