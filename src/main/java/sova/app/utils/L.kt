/*
 * Static logging facade over LogManager. init stores the tag, starts LogManager and creates a
 * console or file logger, but only if LogManager's callback reports enabled. Each public level
 * method reaches either dispatch, which takes an explicit component and message, or
 * dispatchWithCaller, which joins the varargs and prefixes the calling thread, method and line.
 * Both drop the call silently unless a logger is set and the callback is enabled. The shared state
 * is logger and tag, and tag must be set by init before any caller path needs it.
 */
package sova.app.utils

import com.vk.logging.FileUtils
import com.vk.logging.LogManager
import com.vk.logging.Logger
import java.io.File

object L {
    private var logger: Logger? = null
    private var tag: String? = null

    /**
     * The old logger is cleared before LogManager.start, so if the callback is not enabled
     * afterwards, logging stays off.
     */
    fun init(tag: String?, logsDir: File, userAgent: String?, useConsoleLogger: Boolean, logSink: LogSink?) {
        this.tag = tag
        logger = null
        LogManager.start(logsDir, userAgent, logSink)
        if (hasActiveLogger()) {
            logger = if (useConsoleLogger) Logger.ConsoleLogger() else Logger.FileLogger()
        }
    }

    @JvmStatic
    fun isLoggingEnabled(): Boolean = logger?.isEnabled() ?: false

    /**
     * Deletes the logs directory through resetLogger, then always installs a FileLogger, ignoring
     * useConsoleLogger and the callback state, and flushes it.
     */
    fun restart() {
        resetLogger()
        val fileLogger = Logger.FileLogger()
        logger = fileLogger
        fileLogger.flush()
    }

    @JvmStatic
    fun resetLogger() {
        logger = null
        FileUtils.deletePath(LogManager.getLogsDir())
    }

    @JvmStatic
    fun verbose(vararg messages: Any?) {
        logObjects(LogType.v, *messages)
    }

    @JvmStatic
    fun verbose(throwable: Throwable?, vararg messages: Any?) {
        dispatchWithCaller(LogType.v, throwable, *messages)
    }

    @JvmStatic
    fun debug(vararg messages: Any?) {
        logObjects(LogType.d, *messages)
    }

    @JvmStatic
    fun debug(throwable: Throwable?, vararg messages: Any?) {
        dispatchWithCaller(LogType.d, throwable, *messages)
    }

    @JvmStatic
    fun info(vararg messages: Any?) {
        logObjects(LogType.i, *messages)
    }

    @JvmStatic
    fun warn(vararg messages: Any?) {
        logObjects(LogType.w, *messages)
    }

    @JvmStatic
    fun warn(throwable: Throwable?, vararg messages: Any?) {
        dispatchWithCaller(LogType.w, throwable, *messages)
    }

    @JvmStatic
    fun error(vararg messages: Any?) {
        logObjects(LogType.e, *messages)
    }

    @JvmStatic
    fun error(throwable: Throwable?, vararg messages: Any?) {
        dispatchWithCaller(LogType.e, throwable, *messages)
    }

    @JvmStatic
    fun d(vararg messages: Any?) {
        logObjects(LogType.d, *messages)
    }

    @JvmStatic
    fun d(throwable: Throwable?, vararg messages: Any?) {
        dispatchWithCaller(LogType.d, throwable, *messages)
    }

    @JvmStatic
    fun i(vararg messages: Any?) {
        logObjects(LogType.i, *messages)
    }

    @JvmStatic
    fun w(vararg messages: Any?) {
        logObjects(LogType.w, *messages)
    }

    @JvmStatic
    fun e(vararg messages: Any?) {
        logObjects(LogType.e, *messages)
    }

    @JvmStatic
    fun e(throwable: Throwable?, vararg messages: Any?) {
        dispatchWithCaller(LogType.e, throwable, *messages)
    }

    @JvmStatic
    fun logException(throwable: Throwable?) {
        dispatchWithCaller(LogType.e, throwable)
    }

    @JvmStatic
    fun logException(message: String?, throwable: Throwable?) {
        dispatchWithCaller(LogType.e, throwable, message)
    }

    @JvmStatic
    fun log(logType: LogType, type: String?, msg: String?) {
        dispatch(logType, type, msg, null)
    }

    @JvmStatic
    fun logWithThrowable(logType: LogType, type: String?, msg: String?, throwable: Throwable?) {
        dispatch(logType, type, msg, throwable)
    }

    private fun logObjects(logType: LogType, vararg messages: Any?) {
        dispatchWithCaller(logType, null, *messages)
    }

    private fun dispatch(logType: LogType, type: String?, msg: String?, throwable: Throwable?) {
        // The logger is checked before the callback; both must pass or the call is dropped.
        val currentLogger = logger ?: return
        if (!hasActiveLogger()) {
            return
        }
        if (throwable == null) {
            currentLogger.log(logType, type, msg)
        } else {
            currentLogger.logWithThrowable(logType, type, msg, throwable)
        }
    }

    private fun dispatchWithCaller(logType: LogType, throwable: Throwable?, vararg messages: Any?) {
        val currentLogger = logger ?: return
        if (!hasActiveLogger()) {
            return
        }

        // Every message gets a trailing space, and a null is appended as "null", so ("a", null)
        // becomes "a null ".
        val messageBuilder = StringBuilder()
        for (message in messages) {
            messageBuilder.append(message)
            messageBuilder.append(" ")
        }

        val callerThread = Thread.currentThread()
        val caller = findCallerElement(callerThread)
        var component = L::class.java.name
        val resultBuilder = StringBuilder()

        // Prefix the message with the calling thread, method and line
        if (caller != null) {
            resultBuilder.append("[")
                .append(callerThread.name)
                .append("] ")
                .append(caller.methodName)
                .append(":")
                .append(caller.lineNumber)
                .append(" ")
                .append(messageBuilder)
            component = caller.className
        }

        // Cuts through the first dot, so "sova.app.Foo" becomes "app.Foo".
        val dotIndex = component.indexOf('.')
        if (dotIndex > 0) {
            component = component.substring(dotIndex + 1)
        } else {
            // Reached only when the name has no dot, or starts with one. tag!! throws if init
            // never set a tag. The tag plus one following character is removed, so tag "App" and
            // "App$Main" give "Main".
            val appTag = tag!!
            if (component.startsWith(appTag) && component.length > appTag.length) {
                component = component.substring(appTag.length + 1)
            }
        }

        val message = resultBuilder.toString()
        if (throwable == null) {
            currentLogger.log(logType, component, message)
        } else {
            currentLogger.logWithThrowable(logType, component, message, throwable)
        }
    }

    // Returns the first stack frame that follows this class's own frames
    private fun findCallerElement(thread: Thread): StackTraceElement? {
        // The walk starts at the top of the stack, where the Thread.getStackTrace frame sits above
        // L's frames. The flag skips everything until L's first frame, so the result is the first
        // frame below L.
        var sawLogFrame = false
        for (element in thread.stackTrace) {
            if (element.className == L::class.java.name) {
                sawLogFrame = true
            }
            if (sawLogFrame && element.className != L::class.java.name) {
                return element
            }
        }
        return null
    }

    /**
     * Logging counts as active only when LogManager has a callback and that callback reports
     * enabled.
     */
    private fun hasActiveLogger(): Boolean = LogManager.getCallback()?.isEnabled() ?: false

    /**
     * Passed straight to LogManager.start in init.
     */
    interface LogSink {
        fun isEnabled(): Boolean

        fun post(runnable: Runnable, forcePost: Boolean)

        fun write(message: String, forceWrite: Boolean)
    }

    enum class LogType {
        v,
        d,
        i,
        w,
        e
    }
}
