/*
 * Exception that carries a message together with a nullable type string.
 */
package com.vk.im.engine.exceptions

class CancelBgTaskException : Exception {
    val type: String?

    constructor(message: String?, type: String?) : super(message) {
        this.type = type
    }
}
