/*
 * Collects an HTTP method, version and headers in a Builder. An HttpRequest built from it throws
 * IllegalArgumentException if the method or version is blank, meaning empty or only whitespace.
 */
package com.vk.im.api.okhttp

import java.util.HashMap

internal class HttpRequest private constructor(builder: HttpRequest.Builder) {
    val method: String
    val version: String
    val headers: Map<String, String>

    init {
        if (builder.method.isBlank()) {
            throw IllegalArgumentException("method is null or empty")
        }
        if (builder.version.isBlank()) {
            throw IllegalArgumentException("version is null or empty")
        }

        method = builder.method
        version = builder.version
        // This keeps a reference to the builder's map rather than a copy, so later addHeader or
        // putHeaders calls on the same builder change these headers too.
        headers = builder.headers
    }

    class Builder {
        val headers: MutableMap<String, String> = HashMap()

        var method: String = ""
            private set

        var version: String = ""
            private set

        fun setMethod(method: String): Builder {
            this.method = method
            return this
        }

        fun setVersion(version: String): Builder {
            this.version = version
            return this
        }

        fun putHeaders(map: Map<String, String>): Builder {
            headers.putAll(map)
            return this
        }

        fun getHeader(name: String): String? {
            return headers[name]
        }

        /**
         * A later value for the same name replaces the earlier one. Names match exactly, case
         * included.
         */
        fun addHeader(name: String, value: String): Builder {
            headers[name] = value
            return this
        }
    }
}
