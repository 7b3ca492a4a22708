package com.vk.performance

object ThrowableUtils {

    /**
     * Sets [attached] as the cause of the last throwable in the cause chain of [throwable].
     */
    @JvmStatic
    fun attachCause(throwable: Throwable?, attached: Throwable?): Throwable? {
        // A null throwable is returned as is, and nothing is attached.
        if (throwable == null) return throwable

        var tmp: Throwable? = throwable
        var nextTmp: Throwable? = null

        while (true) {
            // Stops at the last throwable in the chain, one with no cause or whose cause is
            // itself.
            if (tmp?.cause == null || tmp?.cause == tmp) {
                break
            }

            if (tmp != null) {
                nextTmp = tmp.cause
                tmp = nextTmp
            }
        }

        try {
            if (tmp?.cause == null) {
                // initCause throws once a cause was set, even to null; the chain is then left
                // unchanged.
                tmp?.initCause(attached)
            }
        } catch (ignored: IllegalStateException) {
            // the cause can't be overwritten
        }

        return throwable
    }
}
