/*
 * Wraps a Callable as an engine command; execute ignores the engine and just calls it.
 */
package com.vk.im.engine.commands

import com.vk.im.engine.EngineApi
import java.util.concurrent.Callable

class CallableCommand<T>(private val callable: Callable<T>, override val name: String) : BaseCommand<T>() {

    override fun execute(engine: EngineApi): T {
        return callable.call()
    }

    override fun hashCode(): Int = callable.hashCode()

    override fun equals(other: Any?): Boolean {
        // Equality and hash use only the callable, never the name.
        return callable == (other as? CallableCommand<*>)?.callable
    }

    override fun toString(): String = "CallableImEngineCmd"

}
