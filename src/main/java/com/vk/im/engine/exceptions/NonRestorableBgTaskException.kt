/*
 * IllegalStateException subtype whose only constructor takes a message and a nullable cause.
 */
package com.vk.im.engine.exceptions

class NonRestorableBgTaskException : IllegalStateException {
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
