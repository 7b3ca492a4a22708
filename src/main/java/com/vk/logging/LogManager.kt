package com.vk.logging

import sova.app.utils.L
import java.io.File

/**
 * Starts file logging for the app and keeps its sink: the sink's isEnabled() tells whether L logs at all.
 */
object LogManager {

    private var logsDir: File? = null
    private var callback: L.LogSink? = null

    @JvmStatic
    fun start(logsDir: File, userAgent: String?, sink: L.LogSink?) {
        this.logsDir = logsDir
        callback = sink
        FileLogger.start(logsDir, userAgent ?: "", sink)
    }

    /** The folder the log files are written to, or null before start. */
    @JvmStatic
    fun getLogsDir(): String? = logsDir?.let { it.absolutePath + File.separator + "logs" }

    @JvmStatic
    fun getCallback(): L.LogSink? = callback
}
