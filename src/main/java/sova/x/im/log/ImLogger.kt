/*
 * Adapts the ApiLogger interface to the app's L logger: a message passes a level filter, is mapped
 * to one of four L log types and is written under the fixed tag, with its throwable when one is
 * given.
 */
package sova.x.im.log

import com.vk.im.api.log.ApiLogger
import com.vk.im.api.log.LogLevel
import sova.app.utils.L

class ImLogger constructor(override val level: LogLevel, private val tag: String) : ApiLogger {

    override fun log(level: LogLevel, s: String?, e: Throwable?) {
        // Messages whose level has a lower ordinal than the configured level are dropped.
        if (this.level.ordinal > level.ordinal) {
            return
        }
        if (s == null && e == null) {
            return
        }
        // A throwable without a message is still logged, with empty text.
        val message = s.orEmpty()
        // Any level outside these four maps to null and is dropped by the elvis return.
        val type = when (level) {
            LogLevel.VERBOSE -> L.LogType.v
            LogLevel.DEBUG -> L.LogType.d
            LogLevel.WARNING -> L.LogType.w
            LogLevel.ERROR -> L.LogType.e
            else -> null
        } ?: return
        if (e != null) {
            L.logWithThrowable(type, tag, message, e)
        } else {
            L.log(type, tag, message)
        }
    }
}
