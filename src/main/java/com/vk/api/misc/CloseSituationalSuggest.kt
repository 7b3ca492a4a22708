/*
 * Builds a request that closes a situational suggestion by id and close type, returning the
 * integer response, or 0 without data.
 */
package com.vk.api.misc

import org.json.JSONObject
import sova.api.ApiRequest2

class CloseSituationalSuggest(suggestId: Int, closeType: String) : ApiRequest2<Any?>("internal.closeSituationalSuggest") {

    init {
        param("suggest_id", suggestId)
        param("close_type", closeType)
        prepare()
    }

    override fun parseResponse(data: JSONObject?): Int? {
        return data?.optInt("response") ?: 0
    }
}
