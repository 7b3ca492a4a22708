package com.vk.analytics.eventtracking

/**
 * An analytics event: a name, its parameters and how often it may be sent (see [LogType]).
 */
/**
 * trackers: the simple class names of the trackers that get the event; empty: all of them.
 */
class Event private constructor(val name: String, val params: Map<String, Any?>, val logType: LogType, val trackers: List<String>) {

    enum class LogType {
        /** Once per user. */
        ONCE,
        ONCE_PER_SESSION,
        /** Once per app build. */
        ONCE_PER_VERSION,
        ONCE_PER_DAY,
        DEFAULT
    }

    class Builder {
        private var name = ""
        private var logType = LogType.DEFAULT
        private var trackers: List<String> = emptyList()
        private val params = LinkedHashMap<String, Any?>()

        fun name(name: String) = apply { this.name = name }

        fun setName(name: String) = name(name)

        fun category(name: String) = name(name)

        fun event(name: String) = name(name)

        fun action(key: String, value: Any?) = addParam(key, value)

        fun setLogType(logType: LogType) = apply { this.logType = logType }

        fun logType(logType: LogType) = setLogType(logType)

        fun addParam(key: String, value: Any?) = apply { params[key] = value }

        fun param(key: String, value: Any?) = addParam(key, value)

        fun putString(key: String, value: String?) = addParam(key, value)

        fun putInt(key: String, value: Int) = addParam(key, value)

        fun putLong(key: String, value: Long) = addParam(key, value)

        fun putNumber(key: String, value: Number) = addParam(key, value)

        fun putBoolean(key: String, value: Boolean) = addParam(key, value)

        fun setTrackers(classNames: List<String>) = apply { trackers = ArrayList(classNames) }

        fun build() = Event(name, LinkedHashMap(params), logType, trackers)
    }

    override fun toString() = "Event(name=$name, params=$params, logType=$logType)"

    companion object {
        @JvmStatic
        fun builder() = Builder()

        @JvmStatic
        fun newBuilder() = Builder()
    }
}
