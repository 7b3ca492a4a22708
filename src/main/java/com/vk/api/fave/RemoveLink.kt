/*
 * Sends fave.removeLink and adds link_id and link only when they are non-null, so a caller can
 * name the link either way.
 */
package com.vk.api.fave

import sova.api.ApiRequest

class RemoveLink(linkId: String?, link: String?) : ApiRequest<Any>("fave.removeLink") {
    init {
        if (linkId != null) {
            param("link_id", linkId)
        }
        if (link != null) {
            param("link", link)
        }
    }

    companion object {

        /**
         * Removes by URL alone and sends no link_id.
         */
        fun fromLink(link: String): RemoveLink {
            return RemoveLink(null, link)
        }
    }
}
