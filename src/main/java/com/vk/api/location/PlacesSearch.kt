/*
 * Builds a places.search request from a coordinate, radius, query and paging window, and turns the
 * reply into a page of GeoLocation items. Parameters are fixed in init, and parsing hands each
 * item to GeoLocationParser through PaginationParser.
 */
package com.vk.api.location

import com.vk.common.PaginationParser
import com.vk.common.VkPaginationList
import com.vk.dto.common.GeoLocation
import com.vk.dto.common.GeoLocationParser
import org.json.JSONObject
import sova.api.ApiRequest2

class PlacesSearch(latitude: Double, longitude: Double, radius: Int, query: String, offset: Int, count: Int) :
    ApiRequest2<VkPaginationList<GeoLocation>>("places.search") {

    init {
        param("latitude", latitude.toString())
        param("longitude", longitude.toString())
        param("radius", radius)
        param("offset", offset)
        // A count of zero or less is not sent, and an empty query sends no q parameter.
        if (count > 0) param("count", count)
        if (query.isNotEmpty()) param("q", query)
    }

    override fun parseResponse(json: JSONObject): VkPaginationList<GeoLocation> {
        return parsePlaces(json)
    }

    private fun parsePlaces(json: JSONObject?): VkPaginationList<GeoLocation> {
        return try {
            PaginationParser.parsePage(json?.optJSONObject("response")) {
                GeoLocationParser.parse(GeoLocation.Companion, it)
            }
        } catch (ignored: Exception) {
            VkPaginationList(ArrayList(), 0, false)
        }
    }
}
