package com.vk.im.api.exceptions

/**
 * Base of every error the API layer reports.
 */
open class VKApiException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
}
