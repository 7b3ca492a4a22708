/*
 * Runs API requests by wrapping a terminal chain in outer chains and invoking the outermost one.
 * Plain ApiMethod calls end in MethodChain and gain validation-retry, upstream and rate-limit
 * layers. Multipart ApiRequest2 posts end in PostRequestChain and gain only the validation-retry
 * layer. Either path may add an outer RetryChain, and both share the lazily created OkHttpExecutor
 * and the config.
 */
package com.vk.im.api

import com.vk.im.api.chain.ApiChain
import com.vk.im.api.chain.CaptchaInfo
import com.vk.im.api.chain.MethodChain
import com.vk.im.api.chain.PostRequestChain
import com.vk.im.api.chain.RateLimitChain
import com.vk.im.api.chain.RetryChain
import com.vk.im.api.chain.UpstreamChain
import com.vk.im.api.chain.ValidationRetryChain
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.log.ApiLogger
import com.vk.im.api.okhttp.OkHttpClientFactory
import com.vk.im.api.okhttp.OkHttpExecutor
import java.io.IOException

open class ApiClient(private val config: ApiConfig) {
	@Volatile
	var listener: Callback2? = null

	val logger: ApiLogger = config.logger
	val tokenRequester: TokenRequester? = config.tokenRequester

	/**
	 * Built on first access, and lazy is synchronized by default, so either setHeader or the first
	 * request creates the HTTP client from the config.
	 */
	open val okHttpExecutor: OkHttpExecutor by lazy {
		OkHttpExecutor(OkHttpClientFactory(getConfig()))
	}

	fun getConfig(): ApiConfig {
		return config
	}

	fun setHeader(name: String, value: String) {
		okHttpExecutor.setHeader(name, value)
	}

	@Throws(InterruptedException::class, IOException::class, VKApiException::class)
	fun <T> execute(call: ApiMethod, processor: ResponseParser<T>): T {
		val chain: ApiChain<T> =
			buildChain(call, MethodChain(this, okHttpExecutor, call, config.deviceId, config.lang, processor))

		return runChain(chain)
	}

	@Throws(InterruptedException::class, IOException::class, VKApiException::class)
	fun <T> executeRequest(call: ApiMethod, processor: ResponseParser<T>): T = execute(call, processor)

	@Throws(VKApiException::class, IOException::class, InterruptedException::class)
	fun executeMethod(call: ApiMethod) = execute(call)

	@Throws(VKApiException::class, IOException::class, InterruptedException::class)
	fun execute(call: ApiMethod) {
		// Uses a no-op parser, so the response body is discarded and only exceptions thrown by the
		// chain reach the caller.
		execute(
			call,
			object : ResponseParser<Unit> {
				override fun parse(body: String) {
				}
			},
		)
	}

	@Throws(InterruptedException::class, IOException::class, VKApiException::class)
	fun <T> execute(request: ApiRequest2, progressListener: ProgressListener, processor: ResponseParser<T>): T {
		return runChain(
			buildChain(
				request, PostRequestChain(
					this, okHttpExecutor, request, progressListener, processor
				)
			)
		)
	}

	/**
	 * Each step wraps the previous one. For retries = 3 the order from the outside in is
	 * RetryChain, RateLimitChain, UpstreamChain, ValidationRetryChain, MethodChain. With retries
	 * of zero or less, RateLimitChain is outermost.
	 */
	protected open fun <T> buildChain(call: ApiMethod, chain: ApiChain<T>): ApiChain<T> {
		var currentChain = chain
		currentChain = ValidationRetryChain(this, currentChain)
		currentChain = UpstreamChain(this, currentChain)
		currentChain = RateLimitChain(this, currentChain)

		if (call.retries > 0) {
			return RetryChain(this, currentChain, call.retries)
		}

		return currentChain
	}

	protected open fun <T> buildChain(call: ApiRequest2, chain: ApiChain<T>): ApiChain<T> {
		var currentChain = chain
		currentChain = ValidationRetryChain(this, currentChain)

		if (call.retries > 0) {
			return RetryChain(this, currentChain, call.retries)
		}

		return currentChain
	}

	@Throws(InterruptedException::class, IOException::class, VKApiException::class)
	protected open fun <T> runChain(chain: ApiChain<T>): T {
		// Every run starts with a fresh CaptchaInfo. If the chain returns null, this throws
		// NullPointerException instead of returning the null.
		return chain.call(CaptchaInfo())!!
	}
}
