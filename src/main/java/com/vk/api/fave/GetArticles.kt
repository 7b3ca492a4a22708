/*
 * Requests a page of saved articles through fave.getArticles and asks for extended owner data and
 * photo sizes. The parse first indexes every returned profile and group by id in one SparseArray.
 * VKList then builds the Article objects, and each one is handed the owner whose id matches its
 * owner_id.
 */
package com.vk.api.fave

import android.util.SparseArray
import com.vk.articles.model.Article
import com.vk.dto.newsfeed.Owner
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.data.VKList

class GetArticles(count: Int, offset: Int) : ApiRequest2<VKList<Article>>("fave.getArticles") {
    init {
        param("count", count)
        param("offset", offset)
        param("extended", 1)
        param("photo_sizes", 1)
    }

    override fun parse(json: JSONObject): VKList<Article> {
        val response = json.optJSONObject("response")
        // Profiles and groups share one map keyed by Owner.id. Groups are put second, so an id
        // present in both lists keeps the group.
        val ownersList = SparseArray<Owner>()
        val profilesJson = response.optJSONArray("profiles")
        if (profilesJson != null) { // profiles
            var i = 0
            val size = profilesJson.length()
            while (i < size) {
                val profileJson = profilesJson.optJSONObject(i)
                if (profileJson != null) {
                    val profile = Owner.fromUser(profileJson)
                    ownersList.put(profile.id, profile)
                }
                i++
            }
        }

        val groupsJson = response.optJSONArray("groups")
        if (groupsJson != null) { // groups
            var i = 0
            val size = groupsJson.length()
            while (i < size) {
                val groupJson = groupsJson.optJSONObject(i)
                if (groupJson != null) {
                    val group = Owner.fromGroup(groupJson)
                    ownersList.put(group.id, group)
                }
                i++
            }
        }
        // When no owner matches owner_id, get returns null and Article.parse receives null as the
        // owner.
        return VKList(response) { Article.parse(it, ownersList.get(it.optInt("owner_id"))) }
    }
}
