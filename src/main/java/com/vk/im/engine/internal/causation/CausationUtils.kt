/*
 * Static helpers for making Causations: stack capture with the top frames dropped, thread name and
 * the class of a possibly null object. wrapMessage and wrapThrowable build a Causation and wrap it
 * in a ThrowableWrapper, so a plain message or an existing throwable can act as a CausationHolder.
 */
package com.vk.im.engine.internal.causation

object CausationUtils {

    @JvmStatic
    fun threadName(): String {
        return currentThreadName()
    }

    @JvmStatic
    fun captureStack(message: String, depth: Int): Throwable {
        return createTrimmedThrowable(message, depth)
    }

    @JvmStatic
    fun wrapMessage(message: String): CausationHolder {
        // Two frames are trimmed here, against the default depth of 7 used by
        // CausationFactory.create.
        val throwable = createTrimmedThrowable(message, 2)
        return ThrowableWrapper(Causation(
                throwable,
                message.hashCode(),
                message,
                currentThreadName(),
                message))
    }

    @JvmStatic
    fun wrapThrowable(obj: Any?, throwable: Throwable): CausationHolder {
        val newThrowable = createTrimmedThrowable("$obj", 2)
        // The returned throwable is the one from attachCause, and !! requires it to be non-null.
        return ThrowableWrapper(Causation(
                com.vk.core.util.ThrowableUtils.attachCause(throwable, newThrowable)!!,
                "$obj".hashCode(),
                "$obj",
                currentThreadName(),
                obj))
    }

    // Drops the topmost stack frames so the trace starts at the caller
    private fun createTrimmedThrowable(message: String, trimCount: Int): Throwable {
        val throwable = Throwable(message)
        // For a trace of 10 frames with trimCount 2, an 8-slot array receives frames 2 through 9.
        val stack = arrayOfNulls<StackTraceElement>(throwable.stackTrace.size - trimCount)
        System.arraycopy(throwable.stackTrace, trimCount, stack, 0, stack.size)
        @Suppress("UNCHECKED_CAST")
        throwable.stackTrace = stack as Array<StackTraceElement>
        return throwable
    }

    private fun currentThreadName(): String {
        return Thread.currentThread().name
    }

    @JvmStatic
    fun classOf(obj: Any?): Class<*> {
        return obj?.javaClass ?: Void.TYPE
    }
}
