/*
 * Requests the members of one conversation from messages.getConversationMembers and turns the JSON
 * reply into a ConversationMembersResponse. doExecute builds a CachedRequest from peerId and
 * awaitNetwork. It hands that request and a new ConversationMembersParser to the executor, which
 * passes the raw reply string to parse. The parser reads chat restrictions, member items, profiles
 * and groups from the "response" object. It bundles them into one value, with profiles and groups
 * keyed by id.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.core.extensions.toSparseArray
import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.internal.api_commands.ApiFields
import com.vk.im.engine.internal.parsers.ChatRestrictionsParser
import com.vk.im.engine.internal.parsers.DialogMembersParser
import com.vk.im.engine.internal.parsers.GroupParser
import com.vk.im.engine.internal.parsers.ProfileParser
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.ChatRestrictions
import com.vk.im.engine.models.dialogs.DialogMembersList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetConversationMembersCmd(
    private val peerId: Int,
    private val awaitNetwork: Boolean
) : ApiRequest<GetConversationMembersCmd.ConversationMembersResponse>() {

    /**
     * The awaitNetwork flag goes to setCacheable. The result is whatever the executor returns
     * after running ConversationMembersParser on the reply.
     */
    override fun doExecute(executor: ApiExecutor): ConversationMembersResponse {
        return executor.executeRequest(
            CachedRequest.Builder()
                .withPath("messages.getConversationMembers")
                .withObjectParam("peer_id", peerId)
                .withParam("fields", ApiFields.userFields)
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.84")
                .build(),
            ConversationMembersParser()
        )
    }

    /**
     * Holds the parsed reply. restrictions is private, so outside code sees it only through
     * equals, hashCode and toString. Equality is by value over all three fields, and a null field
     * equals only another null.
     */
    class ConversationMembersResponse(
        private val restrictions: ChatRestrictions?,
        val list: DialogMembersList?,
        val info: Profiles?
    ) {
        override fun equals(other: Any?): Boolean {
            return this === other || other is ConversationMembersResponse &&
                    restrictions == other.restrictions && list == other.list && info == other.info
        }

        override fun hashCode(): Int {
            // Combines the fields with the usual 31 multiplier, counting a null field as 0, so
            // equal responses get equal hashes.
            var result: Int = restrictions?.hashCode() ?: 0
            result = 31 * result + (list?.hashCode() ?: 0)
            result = 31 * result + (info?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Response(restrictions=$restrictions, list=$list, info=$info)"
        }
    }

    private class ConversationMembersParser : ResponseParser<ConversationMembersResponse> {

        override fun parse(responseStr: String): ConversationMembersResponse {
            return parseResponse(responseStr)
        }

        /** @throws VKApiIllegalResponseException
         */
        @Throws(VKApiIllegalResponseException::class)
        private fun parseResponse(responseStr: String): ConversationMembersResponse {
            try {
                // getJSONObject throws JSONException when the "response" key is missing, and the
                // catch below turns that into VKApiIllegalResponseException. The keys read after
                // it are optional.
                val response = JSONObject(responseStr).getJSONObject("response")

                // A missing chat_restrictions key leaves restrictionsJson null, so restrictions
                // stays null rather than failing. A missing items, profiles or groups key becomes
                // an empty JSONArray, so its parser gets empty input.
                val restrictionsJson = response.optJSONObject("chat_restrictions")
                val itemsJson = response.optJSONArray("items") ?: JSONArray()
                val profilesJson = response.optJSONArray("profiles") ?: JSONArray()
                val groupsJson = response.optJSONArray("groups") ?: JSONArray()

                val restrictions = restrictionsJson?.let { ChatRestrictionsParser.parse(it) }
                val list = DialogMembersParser.parseDialogMembers(itemsJson)
                val profilesList = ProfileParser.parseProfiles(profilesJson)
                val groupsList = GroupParser.parseGroups(groupsJson)

                // Keys each profile and each group by its id, e.g. profiles with ids 3 and 8 land
                // at keys 3 and 8.
                val profilesArray = profilesList.toSparseArray { it.id }
                val groupsArray = groupsList.toSparseArray { it.id }

                // The named groups argument skips the emails parameter, which keeps its default.
                val profiles = Profiles(profilesArray, groups = groupsArray)

                return ConversationMembersResponse(restrictions, list, profiles)
            } catch (e: JSONException) {
                // Only JSONException is wrapped here. Exceptions of other types thrown by the
                // parsers pass through unchanged.
                throw VKApiIllegalResponseException(e)
            }

        }
    }
}
