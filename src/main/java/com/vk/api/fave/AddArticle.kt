/*
 * Sends fave.addArticle with the given url and declares no parse of its own.
 */
package com.vk.api.fave

import sova.api.ApiRequest

class AddArticle(url: String?) : ApiRequest<Any>("fave.addArticle") {
    init {
        param("url", url)
    }
}
