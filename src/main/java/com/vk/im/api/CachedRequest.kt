/*
 * An ApiMethod that carries a cacheable flag, read by ApiExecutor's buildChain overload for
 * methods to decide on a network retry. The Builder narrows the inherited setters to return
 * Builder for chaining. The flag defaults to false and is fixed when build() constructs the
 * method.
 */
package com.vk.im.api

class CachedRequest : ApiMethod {

    private val cacheable: Boolean

    /**
     * Reachable only through Builder.build(). The flag is read from the builder at that moment.
     */
    private constructor(builder: Builder) : super(builder) {
        cacheable = builder.isCacheable()
    }

    fun isCacheable(): Boolean {
        return cacheable
    }

    class Builder : ApiMethod.ApiMethodBuilder() {
        private var cacheable = false

        fun isCacheable(): Boolean {
            return cacheable
        }

        /**
         * Only narrows the return type; all path handling is in the parent.
         */
        override fun withPath(method: String): Builder {
            super.withPath(method)
            return this
        }

        override fun withBaseUrl(version: String): Builder {
            super.withBaseUrl(version)
            return this
        }

        override fun withParams(params: Map<String, String>): Builder {
            super.withParams(params)
            return this
        }

        override fun withParam(key: String, value: String): Builder {
            super.withParam(key, value)
            return this
        }

        override fun withObjectParam(key: String, value: Any): Builder {
            super.withObjectParam(key, value)
            return this
        }

        override fun setRetries(retries: Int): Builder {
            super.setRetries(retries)
            return this
        }

        /**
         * Left unset, ApiExecutor runs the method without a network retry.
         */
        fun setCacheable(cacheable: Boolean): Builder {
            this.cacheable = cacheable
            return this
        }

        fun build(): CachedRequest {
            return CachedRequest(this)
        }
    }

}
