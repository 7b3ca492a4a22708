/*
 * Marks notifications as viewed; a view time of zero or less is omitted.
 */
package com.vk.api.notifications

import sova.api.ApiRequest

class MarkAsViewed(viewTime: Int) : ApiRequest<Any>("notifications.markAsViewed") {

    init {
        if (viewTime > 0) {
            param("view_time", viewTime)
        }
    }
}
