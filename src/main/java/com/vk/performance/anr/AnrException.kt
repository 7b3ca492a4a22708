package com.vk.performance.anr

/**
 * An exception that is reported when an ANR is detected.
 *
 *
 * It contains the stack trace of the ANR happened.
 */
class AnrException : RuntimeException {
    /**
     * No cause is set here, so attachCause can later add thread traces through initCause.
     */
    constructor() : super()
    private constructor(cause: Throwable?) : super(cause)
}
