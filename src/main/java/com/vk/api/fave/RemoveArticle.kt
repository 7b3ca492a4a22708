/*
 * Sends fave.removeArticle for the article identified by the owner id and the article id together.
 */
package com.vk.api.fave

import sova.api.ApiRequest

class RemoveArticle(ownerId: Int, articleId: Int) : ApiRequest<Any>("fave.removeArticle") {
    init {
        param("owner_id", ownerId)
        param("article_id", articleId)
    }
}
