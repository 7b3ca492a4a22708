/*
 * Repeats the upstream call after resolving captcha or validation errors through the client's
 * token requester, blocking the calling thread while it waits for an answer.
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.TokenRequester
import com.vk.im.api.exceptions.VKApiExecutionException
import java.util.concurrent.CountDownLatch

/**
 * [ApiChain] решающий ошибки связанные с валидацией
 */
class ValidationRetryChain<T>(api: ApiClient, private val upstream: ApiChain<T>) : ApiChain<T>(api) {

    override fun call(info: CaptchaInfo): T? {
        // There is no retry limit: each answered captcha or accepted login leads to another call.
        while (true) {
            try {
                return upstream.call(info)
            } catch (exception: VKApiExecutionException) {
                when {
                    exception.isCaptcha -> {
                        val captchaImage = exception.captchaImg
                        // A missing requester or a null answer rethrows the original error.
                        val res = awaitHandler(captchaImage, TokenRequester::requestToken) ?: throw exception

                        // The same info object is passed to the next upstream call, so that call
                        // sees the new sid and key.
                        info.sid = exception.captchaSid
                        info.key = res
                        continue
                    }
                    exception.isValidation -> {
                        val validationUrl = exception.validationUrl
                        val res = awaitHandler(validationUrl, TokenRequester::requestCredentials) ?: throw exception

                        // Only a login-only answer is used, by setting its credentials as a header
                        // and repeating the call; anything else rethrows.
                        if (res.isLoginOnly) {
                            api.setHeader(res.login!!, res.password!!)
                            continue
                        } else {
                            throw exception
                        }
                    }
                    else -> throw exception
                }
            }
        }
    }

    // Передаёт запрос обработчику и блокирует поток до получения результата
    private fun <R> awaitHandler(entry: String, func: (TokenRequester, String, TokenRequester.PendingResult<R>) -> Unit): R? {
        val handler = api.tokenRequester ?: return null
        val latch = CountDownLatch(1)
        val result = TokenRequester.PendingResult<R>(latch)

        func.invoke(handler, entry, result)
        // If the latch handed to PendingResult is never counted down, this thread waits
        // indefinitely.
        latch.await()
        return result.value
    }

}
