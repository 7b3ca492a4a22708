package com.vk.dto.newsfeed

import android.util.SparseArray
import org.json.JSONObject
import sova.x.NewsEntry

/**
 * What the post preview shows: the post an app asks to publish, the wall's owner, the app's icons
 * (width to address) and the photo of the user who posts.
 */
class PostPreviewInfo(val post: NewsEntry, val owner: Owner?, val appIcons: List<Pair<Int, String>>, val userPhoto: String?) {

    /** The smallest icon at least this wide, else the widest. */
    fun appIcon(size: Int): String {
        val sorted = appIcons.sortedBy { it.first }
        return (sorted.firstOrNull { it.first >= size } ?: sorted.lastOrNull())?.second ?: ""
    }
}

/**
 * Reads {post, profiles, groups, app, user} of execute.getPostPreviewWithInfo.
 */
object PostPreviewInfoParser {
    @JvmStatic
    fun parse(json: JSONObject?): PostPreviewInfo? {
        val post = json?.optJSONObject("post") ?: return null
        val owners = SparseArray<Owner>()
        val profiles = json.optJSONArray("profiles")
        for (i in 0 until (profiles?.length() ?: 0)) {
            val o = Owner.fromUser(profiles!!.getJSONObject(i))
            owners.put(o.id, o)
        }
        val groups = json.optJSONArray("groups")
        for (i in 0 until (groups?.length() ?: 0)) {
            val o = Owner.fromGroup(groups!!.getJSONObject(i))
            owners.put(o.id, o)
        }
        val entry = NewsEntry(post, null, owners)
        val icons = ArrayList<Pair<Int, String>>()
        val app = json.optJSONObject("app")
        if (app != null) {
            for (key in app.keys()) {
                if (key.startsWith("icon_")) icons.add(Pair(key.substring(5).toIntOrNull() ?: 0, app.getString(key)))
            }
        }
        val user = json.optJSONObject("user")
        return PostPreviewInfo(entry, owners.get(entry.ownerId), icons, user?.let { Owner.fromUser(it).photo })
    }
}
