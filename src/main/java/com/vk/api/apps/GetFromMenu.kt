/*
 * Requests apps.getFromMenu for up to five applications of the given filter, which is html unless
 * the caller passes another. The parse turns each JSON object under response.items into an
 * ApiApplication and keeps the order of the array.
 */
package com.vk.api.apps

import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.data.ApiApplication
import java.util.ArrayList

class GetFromMenu @JvmOverloads constructor(private val filter: String? = "html") : ApiRequest2<List<ApiApplication>>("apps.getFromMenu") {

    init {
        param("count", 5)
        param("filter", filter)
    }

    override fun parse(json: JSONObject): List<ApiApplication> {
        // Entries in items that are not objects are skipped. If items is absent, applications
        // stays null and the !! on return throws instead of giving an empty list.
        var applications: MutableList<ApiApplication>? = null
        val array = json.optJSONObject("response").optJSONArray("items")

        if (array != null) {
            applications = ArrayList()
            var i = 0
            val size = array.length()
            while (i < size) {
                val itemObj = array.optJSONObject(i)
                if (itemObj != null) {
                    val app = ApiApplication(itemObj)
                    applications.add(app)
                }
                i++
            }
        }
        return applications!!
    }

    companion object
}
