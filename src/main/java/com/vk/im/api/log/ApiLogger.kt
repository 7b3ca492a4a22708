/*
 * Destination for API log lines, with its own threshold level.
 */
package com.vk.im.api.log

interface ApiLogger {
    val level: LogLevel

    fun log(level: LogLevel, s: String?, e: Throwable?)
}
