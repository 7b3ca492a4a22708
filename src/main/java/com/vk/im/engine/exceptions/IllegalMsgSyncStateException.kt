/*
 * Message-only IllegalMsgStateException subtype; the public constructor forwards a null cause.
 */
package com.vk.im.engine.exceptions

class IllegalMsgSyncStateException : IllegalMsgStateException {
    constructor(message: String?) : this(message, null)
    private constructor(message: String?, cause: Throwable?) : super(message, cause)
}
