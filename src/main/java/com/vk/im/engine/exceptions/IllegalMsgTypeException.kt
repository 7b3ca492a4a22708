/*
 * IllegalMsgStateException subtype that callers build from a message alone; cause stays null.
 */
package com.vk.im.engine.exceptions

class IllegalMsgTypeException : IllegalMsgStateException {
    constructor(message: String?) : this(message, null)
    private constructor(message: String?, cause: Throwable?) : super(message, cause)
}
