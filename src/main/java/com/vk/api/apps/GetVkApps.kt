/*
 * Fetches apps.getVkApps for one section id and builds a VKList of AppsSection, one for each
 * object in the response array. Each section holds its id, title, count and its ApiApplication
 * items in order.
 */
package com.vk.api.apps

import com.vk.dto.apps.AppsSection
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.data.ApiApplication
import sova.x.data.VKList
import java.util.ArrayList

class GetVkApps(private val sectionId: String?) : ApiRequest2<VKList<AppsSection>>("apps.getVkApps") {
    init {
        param("section_id", sectionId)
    }


    override fun parse(json: JSONObject): VKList<AppsSection> {

        val list = VKList<AppsSection>()

        // getJSONArray, getJSONObject, getString and getInt throw JSONException when a key is
        // missing or has the wrong type, so one malformed section fails the whole parse.
        val jArray = json.getJSONArray("response")
        var i = 0
        val size = jArray.length()
        while (i < size) {
            val jSection = jArray.getJSONObject(i)
            val id = jSection.getString("id")
            var applications: MutableList<ApiApplication>? = null
            val array = jSection.getJSONArray("items")

            // getJSONArray never returns null, so this branch always runs and applications always
            // exists before it is passed on. Only entries that are not objects are dropped.
            if (array != null) {
                applications = ArrayList()
                var j = 0
                val l = array.length()
                while (j < l) {
                    val itemObj = array.optJSONObject(j)
                    if (itemObj != null) {
                        val app = ApiApplication(itemObj)
                        applications.add(app)
                    }
                    j++
                }
            }
            val title = jSection.getString("title")
            val count = jSection.getInt("count")

            list.add(AppsSection(id, applications!!, title, count))
            i++
        }
        return list
    }
}
