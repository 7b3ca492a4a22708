/*
 * Describes one API method call, built from ApiMethodBuilder. The constructor rejects a blank
 * method or version with IllegalArgumentException.
 */
package com.vk.im.api

open class ApiMethod protected constructor(builder: ApiMethodBuilder) {
	val method: String
	val version: String
	val params: Map<String, String>
	val retries: Int

	init {
		method = builder.method
		version = builder.version
		// Keeps the builder's own map rather than a copy, so later builder edits also change
		// params here.
		params = builder.params
		retries = builder.retries

		require(method.isNotBlank()) { "method is null or empty" }
		require(version.isNotBlank()) { "version is null or empty" }
	}

	open class ApiMethodBuilder {
		var method: String = ""
			private set
		var version: String = ""
			private set
		var params: MutableMap<String, String> = HashMap()
			private set
		/**
		 * Int.MAX_VALUE by default, so ApiClient adds a RetryChain unless setRetries is given zero
		 * or less.
		 */
		var retries: Int = Int.MAX_VALUE
			private set

		open fun withPath(method: String): ApiMethodBuilder {
			this.method = method
			return this
		}

		open fun withBaseUrl(version: String): ApiMethodBuilder {
			this.version = version
			return this
		}

		open fun withParams(params: Map<String, String>): ApiMethodBuilder {
			this.params.putAll(params)
			return this
		}

		open fun withParam(name: String, value: String): ApiMethodBuilder {
			this.params[name] = value
			return this
		}

		open fun withObjectParam(name: String, value: Any): ApiMethodBuilder {
			// Stores the value's toString, so 42 becomes "42". Like the other setters, it replaces
			// any earlier value under the same name.
			this.params[name] = value.toString()
			return this
		}

		open fun setRetries(retries: Int): ApiMethodBuilder {
			this.retries = retries
			return this
		}
	}
}
