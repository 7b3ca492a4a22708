/*
 * Engine exception built from a Causation; it passes the Causation's throwable upward and prints
 * the Causation in toString.
 */
package com.vk.im.engine.exceptions

import com.vk.im.engine.internal.causation.Causation

class CycleInvocationException(
        private val reason: Causation
) : ImEngineException(reason.throwable) {

    override fun toString(): String {
        return "CycleInvocationException($reason)"
    }
}
