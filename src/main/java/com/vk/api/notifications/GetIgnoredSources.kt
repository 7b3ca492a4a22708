/*
 * Requests a paged list of ignored notification sources through an execute method, parsing each
 * item as a UserProfile with the ParsedRequest list parser.
 */
package com.vk.api.notifications

import org.json.JSONObject
import sova.x.UserProfile
import sova.api.ParsedRequest
import sova.x.data.VKList

class GetIgnoredSources(offset: Int, count: Int) : ParsedRequest<UserProfile>("execute.getNotificationsIgnoredSources", UserProfile.PARSER) {

    init {
        param("offset", offset)
        param("count", count)
    }

    override fun parseResponse(json: JSONObject?): VKList<UserProfile> {
        return parseList(json)
    }

    override fun parseList(json: JSONObject?): VKList<UserProfile> {
        return super.parseList(json)
    }

}
