/*
 * Executes a long-poll request built from the config and turns the raw text into a result: a null
 * body or an error payload becomes an exception, otherwise the optional parser decides the value.
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.LongPollConfig
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.multipart.ErrorUtils
import com.vk.im.api.okhttp.InternalOkHttpExecutor
import com.vk.im.api.okhttp.LongPollSettings

internal class LongPollChain<out T>(api: ApiClient,
                                    private val executor: InternalOkHttpExecutor,
                                    private val config: LongPollConfig,
                                    private val parser: ResponseParser<T>?) : ApiChain<T>(api) {

    override fun call(info: CaptchaInfo): T? {
        val json = executor.execute(LongPollSettings(config))
            ?: throw VKApiException("Response returned null instead of valid string response")

        if (ErrorUtils.isErrorResponse(json)) {
            throw ErrorUtils.parseSimpleError(json, "longpoll")
        }

        // With no parser, even a successful response yields null.
        return parser?.parse(json)
    }

}
