/*
 * Searches messages, conversations or both, depending on mode, and merges the results into one
 * Result. The messages branch fetches count+1 items, trims them to count, and then loads the
 * conversations those messages belong to. The conversations branch goes through
 * SearchConversationsParser. The two branches run one after the other on the same executor, and a
 * skipped branch contributes an empty default Result.
 */
package com.vk.im.engine.internal.api_commands.messages

import android.support.v4.util.ArraySet
import android.util.SparseArray
import com.vk.core.extensions.emptySparseArray
import com.vk.core.extensions.toSparseArrayBy
import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.engine.internal.api_commands.ApiFields
import com.vk.im.engine.internal.parsers.ConversationsResponseParser
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.JoinUtils

class SearchCommand(
        private val query: CharSequence,
        private val mode: SearchMode,
        private val count: Int = 50,
        private val offset: Int = 0,
        private val date: Long? = null,
        private val peerId: Int? = null,
        private val fullResult: Boolean = true
) : ApiRequest<SearchCommand.Result>() {
    /**
     * The defaults let each branch fill only its own fields; fullResultForMsgs is false when the
     * server returned more messages than were kept.
     */
    data class Result(val dialogs: List<DialogInfo> = emptyList(),
                      val msgsDialogs: SparseArray<DialogInfo> = emptySparseArray(),
                      val membersInfo: Profiles = Profiles(),
                      val messages: List<Msg> = emptyList(),
                      val fullResultForMsgs: Boolean = true)

    /**
     * Loads, in one request, the conversations for the distinct dialog ids of the fetched
     * messages; with no messages it sends no request and returns an empty list.
     */
    private fun loadDialogs(executor: ApiExecutor, msgs: List<Msg>): List<DialogInfo> {
        /**
         * ArraySet drops duplicates, so three messages from the same dialog put a single peer id
         * into the comma-joined list.
         */
        val dialogIds = ArraySet<Int>().apply {
            msgs.forEach { add(it.dialogId) }
        }
        if (dialogIds.isEmpty()) return emptyList()
        return executor.executeRequest(CachedRequest.Builder()
                .withPath("messages.getConversationsById")
                .withParam("peer_ids", JoinUtils.join(dialogIds, ","))
                .withBaseUrl("5.83")
                .setCacheable(fullResult)
                .build(), ConversationsParser)
    }

    override fun doExecute(executor: ApiExecutor): Result {
        // This branch is skipped only in PEERS mode.
        val messagesResult = if (mode != SearchMode.PEERS) {
            val builder = CachedRequest.Builder()
                    .withPath("messages.search")
                    .withParam("q", query.toString())
                    .withObjectParam("count", count + 1) // Need +1 to determine that reached the end
                    .withObjectParam("offset", offset)
                    .withParam("extended", "1")
            date?.let { builder.withObjectParam("date", date) }
            peerId?.let { builder.withObjectParam("peer_id", peerId) }
            val cachedRequest = builder.withBaseUrl("5.83")
                    .setCacheable(fullResult)
                    .build()
            val msgList = ArrayList<Msg>()
            val profiles = Profiles()
            // The parser fills msgList and profiles as side effects; the value returned by
            // executeRequest is not used.
            executor.executeRequest(cachedRequest, ResponseParser { s ->
                ConversationsResponseParser.parseMessages(s, msgList, profiles)
            })
            // With count 50, receiving 51 messages keeps 50 and sets fullResultForMsgs to false;
            // receiving 30 keeps all 30 and sets it to true.
            val resultSize = if (msgList.size == count + 1) { // The extra item means more results remain
                count
            } else {
                msgList.size
            }
            // Conversations are loaded for every fetched message, including the extra one beyond
            // count that subList later drops.
            val conversations = loadDialogs(executor, msgList)
            val msgsDialogs = conversations.toSparseArrayBy(DialogIdMapper)
            // subList returns a view backed by msgList, not a copy.
            val messages = msgList.subList(0, resultSize)
            val fullResultForMsgs = msgList.size < count + 1
            Result(
                    msgsDialogs = msgsDialogs,
                    membersInfo = profiles,
                    messages = messages,
                    fullResultForMsgs = fullResultForMsgs
            )
        } else {
            Result()
        }
        // Skipped only in MESSAGES mode; limit here is count without the +1, so conversation
        // results get no end detection.
        val conversationsResult = if (mode != SearchMode.MESSAGES) {
            executor.executeRequest(CachedRequest.Builder()
                    .withPath("messages.searchConversations")
                    .withParam("q", query.toString())
                    .withParam("extended", "1")
                    .withObjectParam("limit", count)
                    .withParam("fields", ApiFields.userFields)
                    .withBaseUrl("5.83")
                    .setCacheable(fullResult)
                    .build(), SearchConversationsParser)
        } else {
            Result()
        }
        // Dialogs come from the conversations branch, and messages and the end flag come from the
        // messages branch; profiles are combined through mergeFrom.
        return Result(
                dialogs = conversationsResult.dialogs,
                msgsDialogs = messagesResult.msgsDialogs,
                membersInfo = conversationsResult.membersInfo.mergeFrom(messagesResult.membersInfo),
                messages = messagesResult.messages,
                fullResultForMsgs = messagesResult.fullResultForMsgs
        )
    }
}
