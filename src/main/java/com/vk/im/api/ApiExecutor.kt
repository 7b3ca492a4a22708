/*
 * Runs API work by wrapping a base chain in decorator chains and running the result through
 * runChain, which also translates exceptions. Both buildChain overloads add a NetworkRetryChain
 * around the parent's chain when the request is marked cacheable. executeCall stacks a validation
 * retry, an optional retry count and an optional network retry. Long-poll requests get a network
 * retry only when enabled.
 */
package com.vk.im.api

import com.vk.im.api.chain.ApiChain
import com.vk.im.api.chain.CaptchaInfo
import com.vk.im.api.chain.ExecuteChain
import com.vk.im.api.chain.LongPollChain
import com.vk.im.api.chain.NetworkRetryChain
import com.vk.im.api.chain.RequestChain
import com.vk.im.api.chain.RetryChain
import com.vk.im.api.chain.ValidationRetryChain
import com.vk.im.api.exceptions.NetworkNotAvailableException
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKLocalIOException
import com.vk.im.api.exceptions.VKNetworkIOException
import com.vk.im.api.okhttp.InternalOkHttpExecutor
import com.vk.im.api.okhttp.OkHttpClientFactory
import com.vk.im.api.okhttp.OkHttpExecutor
import com.vk.im.api.utils.NetworkBroadcastReceiver
import java.io.IOException

class ApiExecutor(config: ApiConfig) : ApiClient(config) {

    /**
     * Built from the config on first access, so creating the executor does not set up the HTTP
     * client.
     */
    override val okHttpExecutor by lazy {
        InternalOkHttpExecutor(OkHttpClientFactory(config))
    }

    override fun <T> buildChain(method: ApiMethod, chain: ApiChain<T>): ApiChain<T> {
        val methodChain = super.buildChain(method, chain)
        // Only a CachedRequest whose isCacheable() is true gets a network retry. Any other method
        // keeps the parent's chain unchanged.
        return if(method is CachedRequest && method.isCacheable()) NetworkRetryChain(this, methodChain) else methodChain
    }

    override fun <T> buildChain(request: ApiRequest2, chain: ApiChain<T>): ApiChain<T> {
        val requestChain = super.buildChain(request, chain)
        // The same rule for requests: only a CacheableRequest with its flag set is wrapped.
        return if(request is CacheableRequest && request.isCacheable()) NetworkRetryChain(this, requestChain) else requestChain
    }

    /**
     * Проверяет доступность API.
     * @return true - API доступен
     */
    fun ping(): Boolean {
        // Exceptions are reported as false; on interruption the thread's interrupt flag is restored.
        return try {
            val config = PingConfig()
            runChain(RequestChain(this, config))
        }catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }catch (ignored: Exception) {
            false
        }

    }

    /**
     * Выполняем переданный [call]
     *
     * @param call вызов
     * @param listener слушатель прогресса
     */
    @Throws(InterruptedException::class, IOException::class, VKApiException::class)
    fun executeCall(call: ApiCall?, listener: ProgressListener?): Boolean {
        // A null call fails right away, before any chain is built.
        if(call == null) throw IllegalArgumentException("call is null")
        // Layers go from inside out: ExecuteChain, then ValidationRetryChain always, RetryChain
        // only if retryCount > 0, and NetworkRetryChain outermost. With retryCount 0 and no
        // network retry, the chain is Validation(Execute).
        var chain: ApiChain<Boolean> = ExecuteChain(this, okHttpExecutor, call, listener)
        chain = ValidationRetryChain(this, chain)
        if(call.retryCount > 0) {
            chain = RetryChain(this, chain, call.retryCount)
        }
        if(call.isNetworkRetry) {
            chain = NetworkRetryChain(this, chain)
        }
        return runChain(chain)
    }

    /**
     * Выполняет переданный [config] и вернет он него возвразаемый объект
     *
     * @param config конфиг
     * @param parser парсер
     * @return объект
     */
    @Throws(InterruptedException::class, IOException::class, VKApiException::class)
    fun <T> executeRequest(config: LongPollConfig, parser: ResponseParser<T>): T {
        var chain: ApiChain<T> = LongPollChain(this, okHttpExecutor, config, parser)
        // Without enabled, a long-poll request runs once with no network retry.
        if(config.enabled) {
            chain = NetworkRetryChain(this, chain)
        }
        return runChain(chain)
    }

    @Throws(InterruptedException::class, IOException::class, VKApiException::class)
    override fun <T> runChain(chain: ApiChain<T>): T {
        try {
            // A fresh CaptchaInfo is made for each run. A null result makes !! throw, which lands
            // in the else branch below and becomes VKApiException.
            return chain.call(CaptchaInfo())!!
        }catch (e: Exception) {
            // `when` takes the first matching branch, so these three types are rethrown unchanged.
            // Other IOExceptions are split by connectivity, and everything else is wrapped as an
            // internal error.
            when(e) {
                is InterruptedException, is VKApiException, is VKLocalIOException -> throw e
                is IOException -> {
                    if(NetworkBroadcastReceiver.isConnected())
                        throw VKNetworkIOException(e)
                    else
                        throw NetworkNotAvailableException(e)
                }
                else -> throw VKApiException("Internal module error", e)
            }
        }
    }

}
