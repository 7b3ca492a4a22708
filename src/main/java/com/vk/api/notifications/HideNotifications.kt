/*
 * Builds a request that hides notifications; the query is sent only when it is non-null.
 */
package com.vk.api.notifications

import sova.api.ApiRequest

class HideNotifications(query: String?) : ApiRequest<Any>("notifications.hide") {

    init {
        if (query != null) {
            param("query", query)
        }
    }
}
