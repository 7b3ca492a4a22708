/*
 * One link in a chain of causes: a captured throwable, a code used to spot repeats, and the cause
 * taken from the triggering object.
 */
package com.vk.im.engine.internal.causation

import com.vk.core.util.ThrowableUtils

class Causation(val throwable: Throwable,
                val code: Int,
                private val message: String,
                private val details: String,
                obj: Any?) {
    /**
     * Only an obj that is a CausationHolder contributes a cause; anything else starts a new chain.
     */
    var cause: Causation? = (obj as? CausationHolder)?.getCause()
        private set
    @Suppress("unused")
    private val timestamp : Long

    init {
        timestamp = System.currentTimeMillis()
        ThrowableUtils.attachCause(throwable, cause?.throwable)
    }

    /**
     * Recurses through the whole cause chain.
     */
    override fun toString() = "$message:$details\n\tcaused by $cause"
}
