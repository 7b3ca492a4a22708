/*
 * Maps the API's log levels onto Android log priorities.
 */
package com.vk.im.api.log

import android.util.Log

/**
 * Writes to logcat under one tag; messages below [level] are dropped.
 */
class SimpleApiLogger(override val level: LogLevel, private val tag: String) : ApiLogger {

    override fun log(level: LogLevel, s: String?, e: Throwable?) {
        // A logger at WARNING (ordinal 2) drops a DEBUG message (ordinal 1), and a message tagged
        // NONE is never printed.
        if (this.level.ordinal > level.ordinal || level == LogLevel.NONE) {
            return
        }
        val priority = when (level) {
            LogLevel.VERBOSE -> Log.VERBOSE
            LogLevel.DEBUG -> Log.DEBUG
            LogLevel.WARNING -> Log.WARN
            else -> Log.ERROR
        }
        // When there is an error, its stack trace follows the text on a new line; a null message
        // prints as nothing.
        Log.println(priority, tag, s.orEmpty() + if (e != null) "\n" + Log.getStackTraceString(e) else "")
    }
}
