package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiExecutionException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.api.utils.RetryBackoff

/**
 * [ApiChain] повторяющий запрос при ошибках с ограничением по количеству повторов
 */
class RetryChain<T>(api: ApiClient,
                      private val upstream: ApiChain<T>,
                      private val retryCount: Int) : ApiChain<T>(api) {

    init {
        require(retryCount > 0) { "retryCount must be > 0" }
    }

    /**
     * This backoff is a field, but it is reset at the start of each call, so every call on the
     * same instance starts from the first attempt.
     */
    private val backoff = RetryBackoff(1000L, 60000L, 1.5f)

    override fun call(info: CaptchaInfo): T? {
        backoff.reset()
        var exception: Exception? = null
        while (backoff.attempts <= retryCount) {
            // There is no sleep before the first attempt, only after an advance.
            if (backoff.isRetrying) {
                Thread.sleep(backoff.currentDelay)
            }
            try {
                return upstream.call(info)
            } catch (e: VKApiExecutionException) {
                // Non-retryable execution errors escape at once. Illegal responses are always
                // retried.
                if (e.isRetryable()) {
                    logWarning("", e)
                    exception = e
                    backoff.advance()
                } else {
                    throw e
                }
            } catch (e: VKApiIllegalResponseException) {
                logWarning("", e)
                exception = e
                backoff.advance()
            }
        }

        // Rethrows the last caught error. The fallback only applies if the loop never ran.
        throw exception ?: VKApiException("api-call failed due to retry limits, but no exception has tracked")
    }

}
