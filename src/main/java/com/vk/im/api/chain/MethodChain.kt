package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.ApiMethod
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.multipart.ErrorUtils
import com.vk.im.api.okhttp.OkHttpExecutor

/**
 * The innermost link of a method call: sends it with the current captcha answer, throws the
 * server's error and parses the rest.
 */
class MethodChain<out T>(api: ApiClient,
                         private val executor: OkHttpExecutor,
                         private val call: ApiMethod,
                         private val deviceId: String,
                         private val lang: String,
                         private val parser: ResponseParser<T>) : ApiChain<T>(api) {

    override fun call(info: CaptchaInfo): T? {
        val json = executor.execute(call, info, deviceId, lang)
            ?: throw VKApiException("Response returned null instead of valid string response")

        if (ErrorUtils.isErrorResponse(json)) {
            throw ErrorUtils.parseSimpleError(json, call.method)
        }

        return parser.parse(json)
    }
}
