/*
 * Builds a Causation for an object, capturing a trimmed stack and the current thread name.
 */
package com.vk.im.engine.internal.causation

object CausationFactory {

    @JvmStatic
    fun create(obj: Any?): Causation {
        return createWithDepth(obj, 7)
    }

    @JvmStatic
    fun createWithDepth(obj: Any?, depth: Int): Causation {
        val message = "$obj"
        // Combines the string form, the class (Void.TYPE for null) and the object's own hash, with
        // 0 used for a null object.
        val code = message.hashCode() + CausationUtils.classOf(obj).hashCode() * 31 + 31 * (obj?.hashCode() ?: 0)
        val throwable = CausationUtils.captureStack(message, depth)
        return Causation(throwable, code, message, CausationUtils.threadName(), obj)
    }
}
