package com.vk.im.engine.exceptions

import com.vk.core.util.ThrowableUtils
import java.io.IOException

object ImEngineExceptions {
    // Interruptions and I/O errors are not treated as fatal
    @JvmStatic
    fun isFatalException(e: Throwable?): Boolean {
        if (ThrowableUtils.isInterruption(e)) {
            return false
        }
        // Null reaches here unless counted as an interruption, and then is fatal.
        return if (e is IOException) {
            false
        } else true
    }
}
