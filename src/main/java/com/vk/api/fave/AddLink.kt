/*
 * Sends fave.addLink, passing link and text to param exactly as given.
 */
package com.vk.api.fave

import sova.api.ApiRequest

class AddLink(link: String?, text: String?) : ApiRequest<Any>("fave.addLink") {
    init {
        param("link", link)
        param("text", text)
    }
}
