/*
 * Loads the masks catalog through masks.getCatalog in extended form. The parse builds id-keyed
 * maps of the returned profiles and groups. It then passes both maps to MasksCatalogItem.fromJson
 * for each item, so every item can look up its owners. Finally it clears the maps and returns the
 * items in their original order.
 */
package com.vk.api.masks

import android.util.SparseArray
import com.vk.dto.masks.MasksCatalogItem
import org.json.JSONArray
import org.json.JSONObject
import sova.api.Group
import sova.api.ApiRequest2
import sova.x.UserProfile
import java.util.ArrayList

class GetMasksCatalog : ApiRequest2<ArrayList<MasksCatalogItem>>("masks.getCatalog") {
    init {
        param("extended", 1)
    }

    override fun parse(json: JSONObject): ArrayList<MasksCatalogItem> {
        // getJSONObject throws if response is missing. The profiles, groups and items arrays
        // inside it are each optional.
        val response = json.getJSONObject("response")
        val profilesArray = response.optJSONArray("profiles")
        // Stays null when the response has no profiles array. In that case fromJson receives null
        // rather than an empty map, and the same holds for groups.
        var profiles: SparseArray<UserProfile>? = null
        if (profilesArray != null) {
            profiles = SparseArray()
            for (i in 0 until profilesArray.length()) {
                val profileJson = profilesArray.optJSONObject(i)
                if (profileJson != null) {
                    val profile = UserProfile(profileJson)
                    profiles.put(profile.uid, profile)
                }
            }
        }

        val groupsArray = response.optJSONArray("groups")
        var groups: SparseArray<Group>? = null
        if (groupsArray != null) {
            groups = SparseArray()
            for (i in 0 until groupsArray.length()) {
                val groupJson = groupsArray.optJSONObject(i)
                if (groupJson != null) {
                    val group = Group(groupJson)
                    groups.put(group.id, group)
                }
            }
        }

        var result: ArrayList<MasksCatalogItem>? = null
        val itemsArray: JSONArray? = response.optJSONArray("items")
        if (itemsArray != null) {
            result = ArrayList()
            for (i in 0 until itemsArray.length()) {
                val itemJson = itemsArray.optJSONObject(i)
                if (itemJson != null) {
                    val item = MasksCatalogItem.fromJson(itemJson, profiles, groups)
                    result.add(item)
                }
            }
        }

        // Clearing happens only after every item has been built. If it ran earlier, fromJson would
        // find no owners.
        profiles?.clear()
        groups?.clear()
        // When there is no items array, result is still null and the !! throws instead of
        // returning an empty list.
        return result!!
    }

}
