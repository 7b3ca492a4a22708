/*
 * Describes a multipart POST request assembled by ApiRequestBuilder, where each parameter name
 * maps to a text or file entry. Construction fails with IllegalArgumentException on a blank url or
 * a negative timeout.
 */
package com.vk.im.api

import android.net.Uri
import com.vk.im.api.multipart.MultipartEntry
import com.vk.im.api.multipart.MultipartEntryFile
import com.vk.im.api.multipart.MultipartEntryText

open class ApiRequest2 protected constructor(builder: ApiRequestBuilder) {
	val url: String
	val params: Map<String, MultipartEntry>
	val retries: Int
	val timeoutMs: Long

	init {
		url = builder.url
		// Holds the builder's map itself, so entries added to the builder later also appear here.
		params = builder.params
		retries = builder.retries
		timeoutMs = builder.timeoutMs

		require(url.isNotBlank()) { "Illegal url value: $url" }
		require(timeoutMs >= 0) { "Illegal timeout value: $timeoutMs" }
	}

	open class ApiRequestBuilder {
		var url: String = ""
			private set
		var params: MutableMap<String, MultipartEntry> = HashMap()
			private set
		var retries: Int = Int.MAX_VALUE
			private set
		/**
		 * Zero by default, which passes the non-negative check in init.
		 */
		var timeoutMs: Long = 0
			private set

		open fun setUrl(url: String): ApiRequestBuilder {
			this.url = url
			return this
		}

		open fun addParam(name: String, value: String): ApiRequestBuilder {
			params[name] = MultipartEntryText(value)
			return this
		}

		open fun addParam(name: String, uri: Uri): ApiRequestBuilder {
			params[name] = MultipartEntryFile(uri)
			return this
		}

		open fun addParam(name: String, uri: Uri, fileName: String): ApiRequestBuilder {
			// The same name replaces any earlier text or file entry, because params is keyed by
			// name.
			params[name] = MultipartEntryFile(uri, fileName)
			return this
		}

		open fun setRetries(retries: Int): ApiRequestBuilder {
			this.retries = retries
			return this
		}

		open fun setTimeoutMs(timeoutMs: Long): ApiRequestBuilder {
			this.timeoutMs = timeoutMs
			return this
		}
	}
}
