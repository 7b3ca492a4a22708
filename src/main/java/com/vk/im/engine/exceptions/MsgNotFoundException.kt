/*
 * Message-only IllegalMsgStateException subtype; the private constructor always receives a null
 * cause.
 */
package com.vk.im.engine.exceptions

class MsgNotFoundException : IllegalMsgStateException {
    constructor(message: String?) : this(message, null)
    private constructor(message: String?, cause: Throwable?) : super(message, cause)
}
