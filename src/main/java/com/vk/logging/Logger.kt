/*
 * Defines a logging interface with two implementations: ConsoleLogger writes to Android's Log, and
 * FileLogger writes timestamped records through a configuration object. FileLogger passes enabling
 * and flushing to that configuration and writes each line of a message as its own tab-separated
 * record. Exceptions thrown while writing are swallowed, so logging never propagates errors to
 * callers.
 */
package com.vk.logging

import android.util.Log
import sova.app.utils.L
import java.util.Calendar
import java.util.Locale

abstract class Logger {
    abstract fun log(type: L.LogType, tag: String?, msg: String?)
    abstract fun logWithThrowable(type: L.LogType, tag: String?, msg: String?, throwable: Throwable)
    open fun isEnabled() = false
    open fun flush() {}

    open class ConsoleLogger : Logger() {
        /**
         * Appends the stack trace after a newline, so a file logger writes each trace line as a
         * separate record.
         */
        final override fun logWithThrowable(type: L.LogType, tag: String?, msg: String?, throwable: Throwable) {
            log(type, tag, msg + '\n' + Log.getStackTraceString(throwable))
        }

        override fun log(type: L.LogType, tag: String?, msg: String?) {
            when (type) {
                L.LogType.v -> Log.println(Log.VERBOSE, tag, msg)
                L.LogType.d -> Log.println(Log.DEBUG, tag, msg)
                L.LogType.i -> Log.println(Log.INFO, tag, msg)
                L.LogType.w -> Log.println(Log.WARN, tag, msg)
                L.LogType.e -> Log.println(Log.ERROR, tag, msg)
            }
        }
    }

    /**
     * The constructor argument is com.vk.logging.FileLogger, a different class from this nested
     * one, and it supplies the sink and the rotating flag.
     */
    open class FileLogger(private var config: com.vk.logging.FileLogger = com.vk.logging.FileLogger()) : ConsoleLogger() {

        final override fun isEnabled(): Boolean {
            return config.hasCollector()
        }

        final override fun flush() {
            config.start()
        }

        final override fun log(type: L.LogType, tag: String?, msg: String?) {
            // The console copy is made only while config.rotating is true; the file write below
            // does not depend on it.
            if (config.rotating) {
                super.log(type, tag, msg)
            }
            try {
                if (config.sink.open()) {
                    val ms = System.currentTimeMillis() % 1000
                    val cal = Calendar.getInstance()
                    // Splits on newlines and drops trailing empty pieces: "a\nb\n" gives
                    // ["a","b"], which becomes two records such as "9:05:03.042\tD\ttag\ta" with
                    // the same timestamp, the hour left unpadded.
                    val parts =
                        msg!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()

                    // log level
                    val level: String = when (type) {
                        L.LogType.d -> "D"
                        L.LogType.v -> "V"
                        L.LogType.i -> "I"
                        L.LogType.w -> "W"
                        L.LogType.e -> "E"
                    }
                    // All parts share the one level string and timestamp computed above.
                    for (part in parts) {
                        val s = String.format(
                            Locale.US,
                            "%d:%02d:%02d.%03d\t%s\t%s\t%s\n",
                            cal[Calendar.HOUR_OF_DAY],
                            cal[Calendar.MINUTE],
                            cal[Calendar.SECOND],
                            ms,
                            level,
                            tag,
                            part
                        )
                        config.sink.write(s)
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
