package com.vk.im.engine.internal.causation

/**
 * Holds a fixed Causation and ignores acknowledge calls.
 */
class ThrowableWrapper(private val wrapped: Causation?) : CausationHolder {

    override fun getCause() = wrapped

    override fun acknowledge(obj: Any?) {
        // ignore
    }

    override fun toString() = "ThrowableWrapper(${wrapped?.throwable}\n\tcaused by $wrapped)"
}
