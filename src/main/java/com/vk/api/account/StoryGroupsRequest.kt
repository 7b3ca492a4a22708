/*
 * Fetches account.getStoryGroups with a fixed list of fields and turns response.items into Group
 * objects. parse delegates to parseGroups, which returns the list, or null on any parse failure.
 */
package com.vk.api.account

import org.json.JSONObject
import sova.api.ApiRequest2
import sova.api.Group
import sova.app.utils.L

class StoryGroupsRequest : ApiRequest2<ArrayList<Group>?>("account.getStoryGroups") {
    override fun parse(root: JSONObject?): Any? {
        return parseGroups(root)
    }

    companion object {
        private fun parseGroups(root: JSONObject?): ArrayList<Group>? {
            return try {
                val groups = ArrayList<Group>()
                // A null root, or a missing response or items key, throws here and lands in the
                // catch. The result is then null, not an empty list.
                val array = root!!.getJSONObject("response").getJSONArray("items") ?: return groups
                for (i in 0 until array.length()) {
                    groups += Group(array.getJSONObject(i))
                }

                groups
            } catch (ex: Exception) {
                L.d(ex)
                null
            }
        }
    }

    init {
        param("fields", "start_date,members_count,verified,screen_name,activity,trending,can_upload_story")
    }
}
