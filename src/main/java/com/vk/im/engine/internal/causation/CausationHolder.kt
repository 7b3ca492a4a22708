package com.vk.im.engine.internal.causation

/**
 * Gives access to a stored Causation, the next link of a chain.
 */
interface CausationHolder {
    fun getCause(): Causation?
    fun acknowledge(obj: Any?)
}
