/*
 * Sends likes.add for the item of the given type, owner and id, with an optional access_key that
 * is null by default.
 */
package com.vk.api.likes

import sova.api.ApiRequest

class AddLike(type: String, ownerId: Int, itemId: Int, accessKey: String? = null) : ApiRequest<Any>("likes.add") {
    init {
        param("type", type)
        param("owner_id", ownerId)
        param("item_id", itemId)
        param("access_key", accessKey)
    }

}
