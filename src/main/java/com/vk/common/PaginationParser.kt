/*
 * Turns a JSON page object with "items", "count" and an optional "more" into a VkPaginationList.
 * One overload maps each item through a ResponseParser and the other through a lambda; apart from
 * that the two bodies run the same steps.
 */
package com.vk.common

import com.vk.core.serialize.Serializer
import org.json.JSONException
import org.json.JSONObject
import sova.x.data.ResponseParser

object PaginationParser {
    @Throws(JSONException::class)
    @JvmStatic
    fun <T : Serializer.StreamParcelable> parsePage(json: JSONObject?, parser: ResponseParser<T>): VkPaginationList<T> {
        val items = ArrayList<T>()
        if (json != null) {
            val arrItems = json.optJSONArray("items")
            if (arrItems != null) {
                val n = arrItems.length()
                // The range 0..n-1 is empty when n is 0. getJSONObject throws JSONException if any
                // element is not an object.
                for (i in 0..n-1) {
                    val item = arrItems.getJSONObject(i)
                    val mappedItem = parser.parse(item)
                    // Items the parser maps to null are dropped, so the list can be shorter than
                    // the array.
                    mappedItem?.let { items.add(it) }
                }
            }
        }

        // A null json gives an empty list with count 0 and hasMore false.
        val count = json?.optInt("count", 0) ?: 0
        // When "more" is present it wins: 1 means more, and any other value means none. Otherwise
        // the item count is compared, e.g. 20 items with count 50 gives true.
        val hasMore = if(json != null && json.has("more"))
            json.optInt("more",0) == 1
        else
            items.size < count

        return VkPaginationList(items, count, hasMore)
    }

    @Throws(JSONException::class)
    @JvmStatic
    fun <T : Serializer.StreamParcelable> parsePage(json: JSONObject?, mapper: (JSONObject) -> T?): VkPaginationList<T> {
        val items = ArrayList<T>()
        if (json != null) {
            val arrItems = json.optJSONArray("items")
            if (arrItems != null) {
                val n = arrItems.length()
                for (i in 0..n-1) {
                    val item = arrItems.getJSONObject(i)
                    val mappedItem = mapper(item)
                    mappedItem?.let { items.add(it) }
                }
            }
        }

        val count = json?.optInt("count", 0) ?: 0
        // This follows the same rule as the other overload, so dropped null items also make
        // items.size < count here.
        val hasMore = if(json != null && json.has("more"))
            json.optInt("more",0) == 1
        else
            items.size < count

        return VkPaginationList(items, count, hasMore)
    }
}
