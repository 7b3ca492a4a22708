/*
 * Sends an ApiRequest2 wrapped in LongPollSnapshot through OkHttpExecutor with progress reported,
 * then checks and parses the text reply; error payloads go to the error parser with the label
 * "post".
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.ApiRequest2
import com.vk.im.api.ProgressListener
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.multipart.ErrorUtils
import com.vk.im.api.okhttp.LongPollSnapshot
import com.vk.im.api.okhttp.OkHttpExecutor

class PostRequestChain<out T>(api: ApiClient,
                              private val executor: OkHttpExecutor,
                              private val request: ApiRequest2,
                              private val responseHandler: ProgressListener,
                              private val parser: ResponseParser<T>?) : ApiChain<T>(api) {

    override fun call(info: CaptchaInfo): T? {
        // A null body is turned into VKApiException rather than passed on to the parser.
        val json = executor.execute(LongPollSnapshot(request), responseHandler)
            ?: throw VKApiException("Response returned null instead of valid string response")

        if (ErrorUtils.isErrorResponse(json)) {
            throw ErrorUtils.parseSimpleError(json, "post")
        }

        // Null when no parser was given.
        return parser?.parse(json)
    }

}
