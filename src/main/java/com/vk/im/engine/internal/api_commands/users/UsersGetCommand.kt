/*
 * Fetches user profiles by id in batches of at most 900 ids, with a language parameter, and
 * returns one SparseArray keyed by user id. Each batch becomes a cached users.get request parsed
 * by a shared UsersParser, and batch results are merged in order. Malformed JSON becomes
 * VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.api_commands.users

import android.util.SparseArray
import com.vk.core.extensions.putAll
import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.internal.api_commands.ApiFields
import com.vk.im.engine.internal.parsers.ProfileParser
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntCollections
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Возвращает расширенную информацию о пользователях.
 */
internal class UsersGetCommand(
    private val userIds: IntCollection,
    private val lang: String,
    private val nameCase: Boolean
) : ApiRequest<SparseArray<User>>() {

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): SparseArray<User> {
        // No ids means no network call and an empty result.
        if (userIds.isEmpty()) {
            return SparseArray(0)
        }

        // The API accepts at most 900 ids per request
        val parts = IntCollections.partition(userIds, 900)
        val parser = UsersParser()
        // The capacity is pre-sized to the total number of requested ids, since each id yields at
        // most about one entry.
        val result = SparseArray<User>(userIds.size())

        for (part in parts) {
            // nameCase only toggles cacheability. lang is sent with every batch, so all profiles
            // come back in the same language.
            val request = CachedRequest.Builder()
                .withPath("users.get")
                .withParam("user_ids", part.join(","))
                .withParam("fields", ApiFields.userFields)
                .withParam("lang", lang)
                .setCacheable(nameCase)
                .withBaseUrl("5.83")
                .build()

            // For example, 2000 ids lead to three requests of 900, 900 and 200 ids, merged into
            // one array.
            result.putAll(executor.executeRequest(request, parser))
        }

        return result
    }

    private class UsersParser : ResponseParser<SparseArray<User>> {
        override fun parse(responseString: String?): SparseArray<User> {
            return parseUsers(responseString)
        }

        private fun parseUsers(responseString: String?): SparseArray<User> {
            try {
                // Expects a top-level "response" array. Any structural mismatch throws
                // JSONException.
                val json = JSONObject(responseString).getJSONArray("response")
                val result = SparseArray<User>(json.length())

                for (i in 0 until json.length()) {
                    val jsonUser = json.getJSONObject(i)
                    val user = ProfileParser.parseUser(jsonUser)
                    // The entry is keyed by the parsed user id. A repeated id overwrites the
                    // earlier entry.
                    result.put(user.id, user)
                }

                return result
            } catch (e: JSONException) {
                // This converts JSON errors into the API exception type callers expect.
                throw VKApiIllegalResponseException(e)
            }

        }
    }

    companion object
}
