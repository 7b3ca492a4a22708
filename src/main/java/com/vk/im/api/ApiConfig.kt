/*
 * Holds API client settings as read-only values, copied once from a fluent builder.
 * ApiConfigBuilder starts from defaults and has setters that return the builder itself. The
 * ApiConfig constructor runs ArgumentChecks on context, rate limit, host, language, token and
 * secret before copying the fields, so a bad builder value fails at construction. toString masks
 * the access token and secret.
 */
package com.vk.im.api

import android.content.Context
import com.vk.im.api.log.ApiLogger
import com.vk.im.api.log.LogLevel
import com.vk.im.api.log.SimpleApiLogger
import com.vk.im.api.multipart.ArgumentChecks
import com.vk.im.api.multipart.DefaultHttpTransport
import java.util.concurrent.TimeUnit

class ApiConfig(apiConfigBuilder: ApiConfigBuilder) {
	val context: Context
	private val callsPerSecondLimit: Int
	val httpApiHost: String
	val deviceId: String
	val lang: String
	val accessToken: String
	val secret: String
	val transport: HttpClientProvider
	val logger: ApiLogger
	val defaultTimeoutMs: Long
	val postRequestsTimeout: Long
	val logFilterCredentials: Boolean
	val tokenRequester: TokenRequester?

	init {
		// Validation runs before any field is assigned, so a failing check aborts construction
		// before anything is copied.
		ArgumentChecks.checkNotNull(apiConfigBuilder.context)
		ArgumentChecks.checkPositive(apiConfigBuilder.callsPerSecondLimit)
		ArgumentChecks.checkNotEmpty(apiConfigBuilder.httpApiHost)
		ArgumentChecks.checkLang(apiConfigBuilder.lang)
		ArgumentChecks.checkAccessToken(apiConfigBuilder.accessToken)
		ArgumentChecks.checkSecret(apiConfigBuilder.secret)

		// Throws NullPointerException if setContext was never called and the check above did not
		// throw.
		context = apiConfigBuilder.context!!
		callsPerSecondLimit = apiConfigBuilder.callsPerSecondLimit
		httpApiHost = apiConfigBuilder.httpApiHost
		deviceId = apiConfigBuilder.deviceId
		lang = apiConfigBuilder.lang
		accessToken = apiConfigBuilder.accessToken
		secret = apiConfigBuilder.secret
		transport = apiConfigBuilder.transport
		logger = apiConfigBuilder.logger
		logFilterCredentials = apiConfigBuilder.logFilterCredentials
		defaultTimeoutMs = apiConfigBuilder.defaultTimeoutMs
		postRequestsTimeout = apiConfigBuilder.postRequestsTimeout
		tokenRequester = apiConfigBuilder.tokenRequester
	}

	override fun toString(): String {
		// Token and secret are printed as fixed asterisks instead of their values. Context,
		// transport, logger and tokenRequester are left out.
		return "ApiConfig(" +
			"callsPerSecondLimit=" + callsPerSecondLimit +
			", httpApiHost='" + httpApiHost + '\'' +
			", deviceId='" + deviceId + '\'' +
			", lang='" + lang + '\'' +
			", accessToken='***'" +
			", secret='***'" +
			", logFilterCredentials=" + logFilterCredentials +
			", defaultTimeoutMs=" + defaultTimeoutMs +
			",postRequestsTimeout=" + postRequestsTimeout +
			')'
	}

	/**
	 * Mutable staging object. ApiConfig can read its properties, but they can only be set through
	 * the fluent methods, each of which returns the same builder for chaining.
	 */
	class ApiConfigBuilder {
		var context: Context? = null
			private set
		/**
		 * The default is 3; setCallsPerSecondLimit stores its argument as given.
		 */
		var callsPerSecondLimit = 3
			private set
		var httpApiHost: String = "https://api.vk.com/"
			private set
		var deviceId: String = ""
			private set
		var lang: String = "en"
			private set
		var accessToken = ""
			private set
		var secret = ""
			private set
		var transport: HttpClientProvider = DefaultHttpTransport()
			private set
		var logger: ApiLogger =
			SimpleApiLogger(LogLevel.NONE, "ImApi")
			private set
		var logFilterCredentials: Boolean = false
			private set
		var tokenRequester: TokenRequester? = null
			private set
		/**
		 * Defaults: 10 seconds is stored as 10000 ms, and the 5-minute post timeout as 300000 ms.
		 */
		var defaultTimeoutMs: Long = TimeUnit.SECONDS.toMillis(10)
			private set
		var postRequestsTimeout: Long = TimeUnit.MINUTES.toMillis(5)
			private set

		fun setContext(context: Context): ApiConfigBuilder {
			this.context = context
			return this
		}

		fun setCallsPerSecondLimit(callsPerSecondLimit: Int): ApiConfigBuilder {
			// The limit is set to the given argument
			this.callsPerSecondLimit = callsPerSecondLimit
			return this
		}

		fun setHttpApiHost(httpApiHost: String): ApiConfigBuilder {
			this.httpApiHost = httpApiHost
			return this
		}

		fun setDeviceId(deviceId: String): ApiConfigBuilder {
			this.deviceId = deviceId
			return this
		}

		fun setLang(lang: String): ApiConfigBuilder {
			this.lang = lang
			return this
		}

		fun setTransport(transport: HttpClientProvider): ApiConfigBuilder {
			this.transport = transport
			return this
		}

		fun setLogger(logger: ApiLogger): ApiConfigBuilder {
			this.logger = logger
			return this
		}

		fun setLogFilterCredentials(logFilterCredentials: Boolean): ApiConfigBuilder {
			// The argument is ignored; credential filtering is always enabled
			this.logFilterCredentials = true
			return this
		}

		fun setTokenRequester(tokenRequester: TokenRequester): ApiConfigBuilder {
			this.tokenRequester = tokenRequester
			return this
		}

		fun setDefaultTimeout(value: Long, units: TimeUnit): ApiConfigBuilder {
			// Converts to milliseconds with the given unit, so (30, TimeUnit.SECONDS) stores
			// 30000.
			this.defaultTimeoutMs = units.toMillis(value)
			return this
		}

		fun setPostRequestsTimeout(value: Long): ApiConfigBuilder {
			// Unlike setDefaultTimeout, no unit conversion happens here and the value is stored as
			// given. Zero or negative values throw IllegalArgumentException.
			require(value > 0) { "Value is negative $value!" }
			this.postRequestsTimeout = value
			return this
		}
	}
}
