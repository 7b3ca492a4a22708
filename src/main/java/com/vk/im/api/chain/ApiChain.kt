/*
 * Base for request steps that take a CaptchaInfo and return a result or null; its helpers send a
 * message and throwable to api.logger at a fixed level.
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.log.LogLevel

abstract class ApiChain<out T>(val api: ApiClient) {

    protected fun logDebug(message: String, throwable: Throwable) {
        api.logger.log(LogLevel.DEBUG, message, throwable)
    }

    protected fun logWarning(message: String, throwable: Throwable) {
        api.logger.log(LogLevel.WARNING, message, throwable)
    }

    abstract fun call(info: CaptchaInfo): T?

}
