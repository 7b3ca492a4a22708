package com.vk.im.api.exceptions

/**
 * The server answered, but the body could not be read as the expected response.
 */
class VKApiIllegalResponseException : VKApiException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
