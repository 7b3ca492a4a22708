/*
 * Runs one ApiCall through the internal OkHttp executor, wrapped in a LongPollConnection, and
 * returns the executor's Boolean while reporting progress to the optional handler.
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiCall
import com.vk.im.api.ApiClient
import com.vk.im.api.ProgressListener
import com.vk.im.api.okhttp.InternalOkHttpExecutor
import com.vk.im.api.okhttp.LongPollConnection

class ExecuteChain(api: ApiClient,
                   private val executor: InternalOkHttpExecutor,
                   private val request: ApiCall,
                   private val responseHandler: ProgressListener?) : ApiChain<Boolean>(api) {

    /**
     * The captcha info is not used by this step.
     */
    override fun call(info: CaptchaInfo): Boolean {
        return executor.execute(LongPollConnection(request), responseHandler)
    }

}
