package com.vk.core.util

import java.io.InterruptedIOException

/**
 * Returns null for a null receiver and the receiver unchanged for a null other.
 */
public fun Throwable?.attachCause(other: Throwable?): Throwable? {
    if (this == null) {
        return this
    }

    if (other == null) {
        return this
    }
    var rootCause: Throwable? = this

    while (rootCause?.cause != null && rootCause?.cause !== rootCause) {
        rootCause = rootCause?.cause
    }

    // initCause throws IllegalStateException when a cause is already set; attaching is best
    // effort.
    try {
        if (rootCause?.cause == null) {
            rootCause?.initCause(other)
        }
    } catch (e: IllegalStateException) {        // rootCause.initCause(other) throws this exception in
        // some cases. this is the last resort - don't bother
        // if this fails
    }

    return this
}

public fun Throwable?.isInterruption(): Boolean {
    var cause: Throwable? = this
    while (cause != null && cause !is InterruptedException && cause !is InterruptedIOException) {
        // A throwable listed as its own cause ends the walk, which prevents an endless loop.
        if (cause == cause.cause) {
            return false
        } else {
            cause = cause.cause
        }
    }

    // True only when an InterruptedException or InterruptedIOException appears in the chain.
    return cause != null
}

/**
 * The same helpers for callers that name the class, and a marker throwable that carries a message
 * (a causation: where something started).
 */
object ThrowableUtils {
    @JvmStatic
    fun attachCause(t: Throwable?, cause: Throwable?): Throwable? = t.attachCause(cause)

    @JvmStatic
    fun isInterruption(t: Throwable?): Boolean = t.isInterruption()

    @JvmStatic
    fun wrapMessage(msg: String): Throwable = Throwable(msg)
}
