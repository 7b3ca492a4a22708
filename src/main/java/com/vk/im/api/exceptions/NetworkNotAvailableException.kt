package com.vk.im.api.exceptions

/**
 * A network I/O error while the device has no connection.
 */
class NetworkNotAvailableException(cause: Throwable) : VKNetworkIOException(cause)
