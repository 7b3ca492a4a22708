/*
 * IllegalMsgStateException subtype that callers create with a message only, leaving cause null.
 */
package com.vk.im.engine.exceptions

class IllegalFwdStateException : IllegalMsgStateException {
    constructor(message: String?) : this(message, null)
    private constructor(message: String?, cause: Throwable?) : super(message, cause)
}
