/*
 * Passes calls straight through; an execution error marked as an expired token first notifies the
 * client's listener and is then rethrown unchanged, while other errors propagate untouched.
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.exceptions.VKApiExecutionException

class UpstreamChain<T>(api: ApiClient, private val upstream: ApiChain<T>) : ApiChain<T>(api) {

    override fun call(info: CaptchaInfo): T? {
        try {
            return upstream.call(info)
        } catch (exception: VKApiExecutionException) {
            if (exception.isTokenExpired) {
                api.listener?.onResult()
            }
            throw exception
        }
    }
}
