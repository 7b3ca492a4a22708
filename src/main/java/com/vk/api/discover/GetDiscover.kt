/*
 * Requests the discover feed through execute.getDiscover, asking for every template the client
 * knows, and builds the list to display. parse loads profiles and groups into lookup tables and
 * merges them into one owner table in which groups take negative ids. DiscoverItemParser then
 * parses each item and DiscoverLayoutParams lays the items out. A last pass marks the first page's
 * leading story block as a header and puts a separate title item before any titled story block.
 */
package com.vk.api.discover

import android.util.SparseArray
import com.vk.core.extensions.set
import com.vk.discover.DiscoverLayoutParams
import com.vk.dto.discover.DiscoverIntent
import com.vk.dto.discover.DiscoverItem
import com.vk.dto.newsfeed.Owner
import com.vk.dto.stories.model.GetStoriesResponse
import com.vk.dto.stories.model.StoriesContainer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.api.Group
import sova.app.utils.L
import sova.x.UserProfile
import sova.x.data.VKList

class GetDiscover : ApiRequest2<VKList<DiscoverItem>> {

    /**
     * Kept so that parse can tell whether this request is for the first page.
     */
    private var startFrom: String? = null
    private var intent : DiscoverIntent? = null

    constructor(startFrom: String?, intent: DiscoverIntent?) : super("execute.getDiscover") {
        this.startFrom = startFrom
        this.intent = intent

        // Built from every Template value, so a new enum entry is requested without further
        // changes.
        val templates = DiscoverItem.Template.values().map { it.serverName }.joinToString(",")
        param("templates", templates)
        // Null, empty and "0" all mean the first page, and no start_from is sent for them. parse
        // applies the same test.
        if (!startFrom.isNullOrEmpty() && startFrom != "0") {
            param("start_from", startFrom)
        }
        param("extended", 1)
        param("photo_sizes", 1)
        param("fields", USER_FIELDS)
        param("func_v", 2)
        intent?.let{ param("intent", it.value) }
    }

    override fun parse(json: JSONObject?): VKList<DiscoverItem>? {
        L.debug("#discover", "parse")

        val response = json?.optJSONObject("response")
        val profiles = loadProfiles(SparseArray(), response?.optJSONArray("profiles"))
        val groups = loadGroups(SparseArray(), response?.optJSONArray("groups"))

        val owners = SparseArray<Owner>()
        // Groups go under their negated id and users under uid. Profiles are written after groups,
        // so if the keys ever collide the user entry wins.
        for (i in 0 until groups.size()) {
            val g = groups.valueAt(i)
            owners[-g.id] = Owner(-g.id, g.name, g.photo, g.memberStatus == 1)
            owners[-g.id].setVerifyInfo(g.verifyInfo)
        }
        for (i in 0 until profiles.size()) {
            val u = profiles.valueAt(i)
            owners[u.uid] = Owner(u.uid, u.fullName, u.photo, u.online != 0)
            owners[u.uid].setVerifyInfo(u.verifyInfo)
        }

        // result is a new list from layoutItems; out copies its nextFrom so paging keeps working
        // on the rebuilt list.
        val result = DiscoverLayoutParams.layoutItems(VKList<DiscoverItem>(response, DiscoverItemParser(this, profiles, groups, owners)))
        val out = VKList<DiscoverItem>()
        out.nextFrom = result.nextFrom
        for (i in result.indices) {
            val item = result[i]
            if (item.template == DiscoverItem.Template.STORIES || item.template == DiscoverItem.Template.LAZY_STORIES) {
                // Only a story block at index 0 of the first page becomes the header.
                if (i == 0 && (startFrom.isNullOrEmpty() || startFrom == "0")) {
                    item.layoutParams.isHeaderBlock = true
                }
                // For a first page of [stories titled "X", post], out becomes [TITLE "X", stories,
                // post], and the title takes the block's header flag.
                if (!item.title.isNullOrEmpty()) {
                    val title = DiscoverItem(template = DiscoverItem.Template.TITLE, title = item.title)
                    title.layoutParams.isHeaderBlock = item.layoutParams.isHeaderBlock
                    out.add(title)
                }
            }
            out.add(item)
        }
        L.debug("#discover", out.size)

        return out
    }

    companion object {

        /**
         * Non-object entries are skipped. A profile that throws JSONException is logged and left
         * out, and a later duplicate uid replaces the earlier one.
         */
        private fun loadProfiles(profiles: SparseArray<UserProfile>, array: JSONArray?): SparseArray<UserProfile> {
            if (array != null) {
                for (i in 0 until array.length()) {
                    val json = array.optJSONObject(i) ?: continue
                    try {
                        val user = UserProfile(json)
                        profiles.put(user.uid, user)
                    } catch (e: JSONException) {
                        L.error(e)
                    }
                }
            }
            return profiles
        }

        /**
         * Same as loadProfiles, but any exception from Group is caught and logged.
         */
        private fun loadGroups(groups: SparseArray<Group>, array: JSONArray?): SparseArray<Group> {
            if (array != null) {
                for (i in 0 until array.length()) {
                    val json = array.optJSONObject(i) ?: continue
                    try {
                        val group = Group(json)
                        groups.put(group.id, group)
                    } catch (e: Exception) {
                        L.error(e)
                    }
                }
            }
            return groups
        }

        /**
         * Returns null instead of an empty list when GetStoriesResponse.fill adds nothing.
         */
        fun loadStories(discover: GetDiscover, array: JSONArray?, profiles: SparseArray<UserProfile>, groups: SparseArray<Group>): ArrayList<StoriesContainer>? {
            val result = ArrayList<StoriesContainer>()
            GetStoriesResponse.fill(array, result, profiles, groups)
            return if (result.size == 0) {
                null
            } else result
        }

        private const val USER_FIELDS: String = "name,screen_name,photo_50,photo_100,photo_200,sex,verified,can_write_private_message,id,first_name,first_name_dat,last_name,last_name_dat,first_name_gen,last_name_gen,screen_name,online,video_files,trending,is_member,friend_status,can_upload_story"
    }
}
