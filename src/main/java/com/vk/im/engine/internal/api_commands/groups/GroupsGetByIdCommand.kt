/*
 * Fetches communities by id from the API in batches of at most 400 ids and returns them in one
 * SparseArray keyed by group id. Each batch becomes its own cached request, and a single shared
 * GroupsParser turns each JSON reply into a SparseArray. The partial results are then merged in
 * batch order. Malformed JSON stops the whole command with VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.api_commands.groups

import android.util.SparseArray
import com.vk.core.extensions.putAll
import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.internal.api_commands.ApiFields
import com.vk.im.engine.internal.parsers.GroupParser
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntCollections
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Возвращает информацию о заданном сообществе или о нескольких сообществах.
 */
internal class GroupsGetByIdCommand(
    private val groupIds: IntCollection,
    private val isExtended: Boolean
) : ApiRequest<SparseArray<Group>>() {

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): SparseArray<Group> {
        // An empty id collection returns an empty array without sending any request.
        if (groupIds.isEmpty()) {
            return SparseArray(0)
        }

        val result = SparseArray<Group>()

        // The API accepts at most 400 ids per request
        val parts = IntCollections.partition(groupIds, 400)
        // The parser holds no state, so one instance serves every batch.
        val parser = GroupsParser()
        for (part in parts) {
            // isExtended only decides whether the request may be cached. The path, ids, fields and
            // version are the same either way.
            val request = CachedRequest.Builder()
                .withPath("groups.getById")
                .withParam("group_ids", part.join(","))
                .withParam("fields", ApiFields.verifiedFields)
                .setCacheable(isExtended)
                .withBaseUrl("5.83")
                .build()

            // Batch results are merged into the running result. For example, 1000 ids produce
            // three requests of 400, 400 and 200 ids.
            result.putAll(executor.executeRequest(request, parser))
        }

        return result
    }

    private class GroupsParser : ResponseParser<SparseArray<Group>> {
        @Throws(VKApiException::class)
        override fun parse(responseString: String?): SparseArray<Group> {
            return parseGroups(responseString)
        }

        @Throws(VKApiException::class)
        private fun parseGroups(responseString: String?): SparseArray<Group> {
            try {
                // The reply must hold a top-level "response" array. A missing key or a wrong type
                // raises JSONException, which is rethrown below.
                val json = JSONObject(responseString).getJSONArray("response")
                val result = SparseArray<Group>(json.length())

                for (i in 0 until json.length()) {
                    val jsonGroup = json.getJSONObject(i)
                    val group = GroupParser.parseGroup(jsonGroup)
                    // Entries are keyed by the parsed group id, not by their position. If the same
                    // id appears twice, SparseArray.put keeps the later entry.
                    result.put(group.id, group)
                }

                return result
            } catch (e: JSONException) {
                // JSON errors are wrapped so callers only deal with API exception types.
                throw VKApiIllegalResponseException(e)
            }

        }
    }

    companion object
}
