/*
 * Gives commands their shared parts: the name is the runtime class's simple name, which toString
 * also returns, and prepare stores the causation in a volatile field.
 */
package com.vk.im.engine.commands

import com.vk.im.engine.EngineApi

abstract class BaseCommand<V> : Command<V> {

    override val name: String
        get() = javaClass.simpleName

    @Volatile
    final override var causation: Any? = null
        private set

    override fun prepare(causation: Any?) {
        this.causation = causation
    }

    @Throws(Exception::class)
    abstract override fun execute(env: EngineApi): V

    override fun toString(): String = name
}
