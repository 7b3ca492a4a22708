/*
 * Builds a request removing one owner from the ignored notification sources.
 */
package com.vk.api.notifications

import sova.api.ApiRequest

class RemoveFromIgnored(ownerId: Int) : ApiRequest<Any>("notifications.removeFromIgnored") {

    init {
        param("owner_id", ownerId)
    }
}
