/*
 * Builds a docs.get call for one owner's documents at a given offset and count, and turns the
 * response object into a page of Document items.
 */
package com.vk.api.docs

import com.vk.common.PaginationParser
import com.vk.common.VkPaginationList
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.api.Document

class DocsGetRequest(ownerId: Int, offset: Int, count: Int, sort: Int) : ApiRequest2<VkPaginationList<Document>>("docs.get") {
    init {
        param("owner_id", ownerId)
        param("offset", offset)
        param("count", count)
        // The type filter is sent only for positive sort values, so zero or a negative value
        // leaves the list unfiltered.
        if (sort > 0)
            param("type", sort)
    }

    override fun parse(json: JSONObject?): VkPaginationList<Document> {
        val response = json?.optJSONObject("response")
        return PaginationParser.parsePage<Document>(response, Document.PARSER)
    }
}
