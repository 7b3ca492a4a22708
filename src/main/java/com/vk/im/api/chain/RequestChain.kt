/*
 * Sends a ping request through the client's executor and returns its Boolean, which requires that
 * executor to be an InternalOkHttpExecutor.
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.PingConfig
import com.vk.im.api.okhttp.InternalOkHttpExecutor

class RequestChain(api: ApiClient,
                   private val request: PingConfig) : ApiChain<Boolean>(api) {

    override fun call(info: CaptchaInfo): Boolean {
        return (api.okHttpExecutor as InternalOkHttpExecutor).execute(request)
    }

}
