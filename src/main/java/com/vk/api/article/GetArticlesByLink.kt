/*
 * Requests the articles behind a link through the articles.getByLink method with extended data,
 * and turns the reply into a list of articles. Profiles and groups from the reply are first
 * gathered into one owner table keyed by id, and the per-item parser then uses that table to
 * attach each article's owner.
 */
package com.vk.api.article

import android.util.SparseArray
import com.vk.articles.model.Article
import com.vk.dto.newsfeed.Owner
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.data.VKList

class GetArticlesByLink : ApiRequest2<VKList<Article>> {

    constructor(link: String) : super("articles.getByLink") {
        param("links", link)
        param("extended", 1)
    }

    override fun parse(json: JSONObject): VKList<Article>? {
        val response = json.optJSONObject("response")
        val owners = SparseArray<Owner>()

        var array = response.optJSONArray("profiles")
        if (array != null) {
            for (i in 0 until array.length()) {
                val ou = array.optJSONObject(i) ?: continue
                val user = Owner.fromUser(ou)
                owners.put(user.id, user)
            }
        }

        array = response.optJSONArray("groups")
        if (array != null) {
            for (i in 0 until array.length()) {
                val og = array.optJSONObject(i) ?: continue
                val group = Owner.fromGroup(og)
                owners.put(group.id, group)
            }
        }
        return VKList(response) { json ->
            val ownerId = json.optInt("owner_id")
            // A missing owner_id reads as 0 through optInt, and an id found in neither list gives
            // null, so such articles are parsed without an owner.
            val owner = owners[ownerId]
            Article.parse(json, owner)
        }
    }
}
