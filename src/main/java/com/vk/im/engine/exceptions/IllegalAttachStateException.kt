/*
 * Message-only IllegalMsgStateException subtype; its private constructor always passes a null
 * cause.
 */
package com.vk.im.engine.exceptions

class IllegalAttachStateException : IllegalMsgStateException {
    constructor(message: String?) : this(message, null)
    private constructor(message: String?, cause: Throwable?) : super(message, cause)
}
