/*
 * Calls utils.getServerTime with cacheable set to true. A stateless parser object, shared by every
 * call, scales the numeric reply to milliseconds.
 */
package com.vk.im.engine.internal.api_commands.time

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import java.io.IOException
import org.json.JSONObject

/** Возвращает серверное время в милисекундах */
internal class GetServerTimeApiCmd : ApiRequest<Long>() {
    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): Long {
        return executor.executeRequest(CachedRequest.Builder()
                .withPath("utils.getServerTime")
                .setCacheable(true)
                .withBaseUrl("5.83")
                .build(), ServerTimeParser)
    }

    /**
     * An object is enough because the parser holds no state, so one instance serves every request.
     */
    private object ServerTimeParser : ResponseParser<Long> {
        override fun parse(json: String): Long {
            // The reply is multiplied by 1000, so a response of 1234 yields 1234000. A missing
            // response key makes getLong throw JSONException.
            return 1000L * JSONObject(json).getLong("response")
        }
    }
}
