package com.vk.api.masks

import sova.api.ApiRequest

/**
 * Sends mask_ids exactly as the caller formatted them.
 */
class MarkMasksAsViewed(maskIds: String?) : ApiRequest<Any>("masks.markAsViewed") {
    init {
        param("mask_ids", maskIds)
    }
}
