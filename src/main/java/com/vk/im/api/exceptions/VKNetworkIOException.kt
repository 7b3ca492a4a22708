package com.vk.im.api.exceptions

import java.io.IOException

/**
 * A network I/O error while the device is connected.
 */
open class VKNetworkIOException(cause: Throwable) : IOException(cause)
