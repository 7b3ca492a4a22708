/*
 * An ApiRequest2 that carries a cacheable flag, which ApiExecutor reads to decide whether to add a
 * network retry. The Builder overrides the inherited setters only to return Builder, so any chain
 * can end in setCacheable() and build(). The flag defaults to false and is copied once when the
 * request is built.
 */
package com.vk.im.api

import android.net.Uri

class CacheableRequest : ApiRequest2 {

    private val cacheable: Boolean

    /**
     * Private, so instances come only from Builder.build(). Changing the builder afterwards does
     * not affect a request already built.
     */
    private constructor(builder: Builder) : super(builder) {
        cacheable = builder.isCacheable()
    }

    fun isCacheable(): Boolean {
        return cacheable
    }

    class Builder : ApiRequest2.ApiRequestBuilder() {
        private var cacheable = false

        fun isCacheable(): Boolean {
            return cacheable
        }

        /**
         * Delegates to the parent and narrows the return type, so setters can be chained in any
         * order.
         */
        override fun setUrl(url: String): Builder {
            super.setUrl(url)
            return this
        }

        override fun addParam(key: String, value: String): Builder {
            super.addParam(key, value)
            return this
        }

        override fun addParam(key: String, value: Uri): Builder {
            super.addParam(key, value)
            return this
        }

        override fun addParam(key: String, uri: Uri, fileName: String): Builder {
            super.addParam(key, uri, fileName)
            return this
        }

        override fun setRetries(retries: Int): Builder {
            super.setRetries(retries)
            return this
        }

        override fun setTimeoutMs(timeout: Long): Builder {
            super.setTimeoutMs(timeout)
            return this
        }

        /**
         * Left unset, the request is not cacheable and gets no network retry.
         */
        fun setCacheable(value: Boolean): Builder {
            cacheable = value
            return this
        }

        fun build(): CacheableRequest {
            return CacheableRequest(this)
        }

    }

}
