/*
 * Builds a paginated request to the "video.get" or "video.search" API method and parses its
 * response into a list of VideoFile items. Both constructors share one helper that sets offset,
 * count and the extended flag; search also sets the query and own flag. Parsing first builds an
 * id-to-name table from the "profiles" and "groups" arrays, then gives each page item to
 * PaginationParser and fills in its owner name from that table. Any exception while parsing yields
 * an empty list.
 */
package com.vk.api.video

import android.util.SparseArray
import com.vk.common.PaginationParser
import com.vk.common.VkPaginationList
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.api.VideoFile

class VideoListRequest : ApiRequest2<VkPaginationList<VideoFile>> {

    companion object {

        fun parseVideoList(json: JSONObject?): VkPaginationList<VideoFile> {
            try {
                // Keys are owner ids: profiles use their id as is and groups use the negated id,
                // so both share one table.
                var names = SparseArray<String>()
                run {
                    val array = json?.optJSONArray("profiles")
                    if (array != null) {
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            names.put(obj.optInt("id"), "${obj.optString("first_name")} ${obj.optString("last_name")}")
                        }
                    }
                }
                run {
                    val array = json?.optJSONArray("groups")
                    if (array != null) {
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            // A group with id 5 is stored under -5, so a video whose ownerId is -5
                            // gets the group name and one with ownerId 5 gets a profile name.
                            names.put(-obj.optInt("id"), obj.optString("name"))
                        }
                    }
                }
                return PaginationParser.parsePage(json, { obj ->
                    val file = VideoFile(obj)
                    // SparseArray.get returns null for an unknown id, so ownerName stays null when
                    // the owner is in neither array.
                    file.ownerName = names.get(file.ownerId)
                    file
                })
            } catch (e: Exception) {
                // Any failure, such as a malformed profile entry, yields an empty list instead of
                // an exception.
                return VkPaginationList<VideoFile>()
            }
        }
    }

    private fun addPagingParams(offset: Int, count: Int, extended: Boolean) {
        param("offset", offset)
        param("count", count)
        param("extended", if (extended) "1" else "0")
    }

    constructor(offset: Int, count: Int, extended: Boolean) : super("video.get") {
        addPagingParams(offset, count, extended)
    }

    constructor(query: String, offset: Int, count: Int, extended: Boolean, own: Boolean) : super("video.search") {
        param("q", query)
        param("search_own", if (own) "1" else "0")
        addPagingParams(offset, count, extended)
    }

    /**
     * @return VkPaginationList<VideoFile>
     */
    override fun parseResponse(json: JSONObject?): Any? {
        return parseVideoList(json?.optJSONObject("response"))
    }
}
