package com.vk.im.api.exceptions

import java.io.IOException

/**
 * An I/O error on this device (reading a file to upload), not on the network: never retried.
 */
class VKLocalIOException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
