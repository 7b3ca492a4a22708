/*
 * Fetches several conversations at once by peer id through messages.getConversationsById with
 * extended output. It parses the reply into dialogs keyed by dialog id, plus the profiles, emails
 * and groups the reply carries. doExecute joins the peer ids with commas into one parameter. It
 * passes the request and a new ConversationsByIdParser to the executor, which feeds the raw reply
 * to parse.
 */
package com.vk.im.engine.internal.api_commands.messages

import android.util.SparseArray
import com.vk.core.extensions.toSparseArray
import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.internal.api_commands.ApiFields
import com.vk.im.engine.internal.parsers.ConversationParser
import com.vk.im.engine.internal.parsers.EmailParser2
import com.vk.im.engine.internal.parsers.GroupParser
import com.vk.im.engine.internal.parsers.ProfileParser
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.utils.collection.IntCollection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetConversationsByIdCmd(
    private val peerIds: IntCollection,
    private val awaitNetwork: Boolean
) : ApiRequest<GetConversationsByIdCmd.ConversationsByIdResponse>() {

    /**
     * extended=1 asks for the profiles, emails and groups arrays that the parser reads. For peer
     * ids 5, 7 and 9, the peer_ids parameter is "5,7,9". awaitNetwork goes to setCacheable.
     */
    override fun doExecute(executor: ApiExecutor): ConversationsByIdResponse {
        return executor.executeRequest(
            CachedRequest.Builder()
                .withPath("messages.getConversationsById")
                .withParam("peer_ids", peerIds.join(","))
                .withParam("extended", "1")
                .withParam("fields", ApiFields.userFields)
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.83")
                .build(),
            ConversationsByIdParser()
        )
    }

    /**
     * The internal constructor lets only code in this module build a response. Both fields are
     * nullable, though the parser below always fills them.
     */
    class ConversationsByIdResponse internal constructor(
        val dialogs: SparseArray<DialogInfo>?,
        val info: Profiles?
    ) {

        override fun equals(other: Any?): Boolean {
            // Compares dialogs and info with ==, so both pairs must be equal by their own equals,
            // and null equals only null.
            return this === other || other is ConversationsByIdResponse &&
                    dialogs == other.dialogs &&
                    info == other.info
        }

        override fun hashCode(): Int {
            // Counts a null field as 0 and combines with 31, so equal responses get equal hashes.
            var result: Int = dialogs?.hashCode() ?: 0
            result = 31 * result + (info?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Response(dialogs=$dialogs, info=$info)"
        }
    }

    private class ConversationsByIdParser : ResponseParser<ConversationsByIdResponse> {

        override fun parse(responseStr: String?): ConversationsByIdResponse {
            return parseResponse(responseStr)
        }

        /** @throws VKApiIllegalResponseException
         */
        @Throws(VKApiIllegalResponseException::class)
        private fun parseResponse(responseStr: String?): ConversationsByIdResponse {
            try {
                val response = JSONObject(responseStr).getJSONObject("response")
                // Unlike the other keys, items is required. getJSONArray throws JSONException when
                // it is missing, which becomes VKApiIllegalResponseException below.
                val itemsJson = response.getJSONArray("items")
                // Missing profiles, emails or groups arrays become empty JSONArrays, so the
                // Profiles built below always gets three lists.
                val profilesJson = response.optJSONArray("profiles") ?: JSONArray()
                val emailsJson = response.optJSONArray("emails") ?: JSONArray()
                val groupsJson = response.optJSONArray("groups") ?: JSONArray()

                // Each item is a conversation object itself, parsed directly and kept in reply
                // order until it is keyed. One malformed item fails the whole reply.
                val dialogs = ArrayList<DialogInfo>(itemsJson.length())
                for (i in 0 until itemsJson.length()) {
                    val itemJson = itemsJson.getJSONObject(i)
                    val dialog = ConversationParser.parseConversation(itemJson)
                    dialogs.add(dialog)
                }

                val profiles = ProfileParser.parseProfiles(profilesJson)
                val emails = EmailParser2.parseEmails(emailsJson)
                val groups = GroupParser.parseGroups(groupsJson)
                // Keys dialogs by dialogId, e.g. items with dialogIds 5 and 9 map 5 and 9 to their
                // DialogInfo.
                val sparseArray = dialogs.toSparseArray { it.dialogId }
                // Profiles is built positionally from the three parsed lists, not from sparse
                // arrays keyed by id.
                val info = Profiles(profiles, emails, groups)

                return ConversationsByIdResponse(sparseArray, info)
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }

        }
    }
}
