/*
 * Requests what the post editor offers near a location: groups, music, videos, documents and
 * places, with flags asking for content and poster settings. Coordinates are sent as float
 * strings, booleans go through BooleanExt, and func_v is fixed at 2. The response object is split
 * by key into five lists. Any exception while parsing yields empty settings instead of an error.
 */
package com.vk.api.misc

import com.vk.api.video.VideoListRequest
import com.vk.common.PaginationParser
import com.vk.core.extensions.BooleanExt
import com.vk.dto.common.GeoLocation
import com.vk.newsfeed.posting.dto.PostingSettingsData
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.api.Document
import sova.api.Group
import sova.x.audio.MusicTrack
import sova.x.data.VKList

class PostingSettings(withContent: Boolean, withPosterSettings: Boolean, latitude: Float, longitude: Float) :
    ApiRequest2<PostingSettingsData?>("execute.getPostingSettings") {

    init {
        // For example, latitude 55.75f is sent as "55.75".
        param("latitude", latitude.toString())
        param("longitude", longitude.toString())
        param("isWithContent", BooleanExt.toParamValue(withContent))
        param("isWithPosterSettings", BooleanExt.toParamValue(withPosterSettings))
        param("func_v", 2)
    }

    override fun parseResponse(data: JSONObject?): PostingSettingsData? {
        return parsePostingSettings(data)
    }

    companion object {
        private fun parsePostingSettings(json: JSONObject?): PostingSettingsData? {
            return try {
                val res = json?.optJSONObject("response")
                PostingSettingsData(
                    VKList(res?.optJSONObject("groups"), Group.PARSER),
                    PaginationParser.parsePage(res?.optJSONObject("music"), MusicTrack.PARSER),
                    VideoListRequest.parseVideoList(res?.optJSONObject("videos")),
                    PaginationParser.parsePage(res?.optJSONObject("docs"), Document.PARSER),
                    PaginationParser.parsePage(res?.optJSONObject("places"), GeoLocation.getParser())
                )
            } catch (e: Exception) {
                // All five lists are built in one try, so a failure in any one section discards
                // every section.
                PostingSettingsData.empty()
            }
        }
    }
}
