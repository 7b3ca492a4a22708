package com.vk.api.masks

import org.json.JSONObject
import sova.api.ApiRequest

/**
 * Sends mask_ids exactly as the caller formatted them. The answer ({"response": 1}) is whether it
 * was done (MaskManager.clearNewBadge goes on only then).
 */
class MarkMasksAsViewed(maskIds: String?) : ApiRequest<Boolean>("masks.markAsViewed") {
    init {
        param("mask_ids", maskIds)
    }

    override fun parseResponse(response: JSONObject): Any = parseBoolean(response)
}
