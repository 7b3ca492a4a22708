/*
 * Holds the parameters of one long-poll request, set through Builder and checked in init. Blank
 * strings and out-of-range numbers are rejected there, so an existing instance always has a url,
 * key and version, a ts of at least 0 and a positive timeout.
 */
package com.vk.im.api

import java.util.HashSet

class LongPollConfig private constructor(builder: Builder) {
    val url: String
    val key: String
    val ts: Long
    val timeout: Long
    val modes: Set<LongPollMode>
    val version: String
    /**
     * ApiExecutor.executeRequest adds a network retry only when this is true.
     */
    val enabled: Boolean

    class Builder {
        var url = ""
            private set
        var key = ""
            private set
        var ts: Long = 0
            private set
        var timeout: Long = 0
            private set
        var modes: MutableSet<LongPollMode> = HashSet()
            private set
        var version = ""
            private set
        var enabled: Boolean = false
            private set

        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun setKey(key: String): Builder {
            this.key = key
            return this
        }

        fun setTs(ts: Long): Builder {
            this.ts = ts
            return this
        }

        fun setTimeout(timeout: Long): Builder {
            this.timeout = timeout
            return this
        }

        /**
         * Clears the set before copying, so each call replaces earlier modes rather than adding to
         * them. Duplicates collapse in the set.
         */
        fun setModes(modes: Collection<LongPollMode>): Builder {
            this.modes.clear()
            this.modes.addAll(modes)
            return this
        }

        fun setVersion(version: String): Builder {
            this.version = version
            return this
        }

        fun setEnabled(enabled: Boolean): Builder {
            this.enabled = enabled
            return this
        }

        fun build(): LongPollConfig = LongPollConfig(this)

    }

    init {
        url = builder.url
        key = builder.key
        ts = builder.ts
        timeout = builder.timeout
        modes = builder.modes
        version = builder.version
        enabled = builder.enabled
        // The first failing check throws. A fresh Builder fails on url, so url, key, timeout and
        // version must all be set, while ts and enabled may keep their defaults of 0 and false.
        if (url.isBlank()) {
            throw IllegalArgumentException("Illegal url value: $url")
        } else if (key.isBlank()) {
            throw IllegalArgumentException("Illegal key value: $key")
        } else if (ts < 0) {
            throw IllegalArgumentException("Illegal ts value: $ts")
        } else if (timeout <= 0) {
            throw IllegalArgumentException("Illegal timeout value: $timeout")
        } else if (version.isBlank()) {
            throw IllegalArgumentException("Illegal version value: $version")
        }
    }
}
