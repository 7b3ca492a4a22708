/*
 * Fetches one page of a conversation's history through messages.getHistory and reports whether
 * more messages likely exist on each side of it. Callers fill a HistoryRequestBuilder, and build()
 * runs this class's initializer, which validates the values and copies them into read-only fields.
 * doExecute chooses request parameters by Mode and parses the reply with HistoryParser. It then
 * derives the two flags from the mode, msgId and the number of messages returned.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.api_commands.ApiFields
import com.vk.im.engine.internal.api_commands.Preconditions
import com.vk.im.engine.internal.parsers.ConversationParser
import com.vk.im.engine.internal.parsers.EmailParser2
import com.vk.im.engine.internal.parsers.GroupParser
import com.vk.im.engine.internal.parsers.MessageListParser
import com.vk.im.engine.internal.parsers.ProfileParser
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.messages.Msg
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MessagesGetHistoryApiCmd(builder: HistoryRequestBuilder) : ApiRequest<MessagesGetHistoryApiCmd.Response>() {
    private val peerId: Int
    private val mode: Mode
    private val msgId: Int
    private val count: Int
    private val lang: String
    private val ignoreCache: Boolean

    /**
     * Setters return the builder for chaining; the properties can be read from outside but changed
     * only through those setters.
     */
    class HistoryRequestBuilder {
        var peerId = 0
            private set
        var mode = Mode.BEFORE
            private set
        /**
         * In BEFORE mode doExecute compares msgId with this exact default, so a request left at
         * the default reports no history after the page.
         */
        var msgId = Int.MAX_VALUE
            private set
        var count = 50
            private set
        var lang = ""
            private set
        var ignoreCache = false
            private set

        fun setPeerId(peerId: Int): HistoryRequestBuilder {
            this.peerId = peerId
            return this
        }

        /**
         * Mode and msgId are set together because doExecute uses msgId per mode: as
         * start_message_id in BEFORE and AROUND, but as msgId - 1 in AFTER.
         */
        fun setModeAndMsgId(mode: Mode, msgId: Int): HistoryRequestBuilder {
            this.mode = mode
            this.msgId = msgId
            return this
        }

        fun setCount(count: Int): HistoryRequestBuilder {
            this.count = count
            return this
        }

        fun setIgnoreCache(ignoreCache: Boolean): HistoryRequestBuilder {
            this.ignoreCache = ignoreCache
            return this
        }

        /**
         * Validation runs inside this call, through the command's initializer.
         */
        fun build(): MessagesGetHistoryApiCmd {
            return MessagesGetHistoryApiCmd(this)
        }
    }

    enum class Mode { BEFORE, AFTER, AROUND }

    /**
     * The checks read the builder before any field is assigned. The command keeps its own copies,
     * so later builder changes do not affect it.
     */
    init {
        Preconditions.requireValue("peerId", builder.peerId, IdValidator.isValidPeerId(builder.peerId))
        Preconditions.requireValue("msgId", builder.msgId, IdValidator.isValidMsgId(builder.msgId))
        // Zero or negative counts are rejected. count sets the page size, the AFTER and AROUND
        // offsets, and the full-page tests in doExecute.
        Preconditions.requireValue("limit", builder.count, builder.count > 0)
        peerId = builder.peerId
        mode = builder.mode
        msgId = builder.msgId
        count = builder.count
        lang = builder.lang
        ignoreCache = builder.ignoreCache
    }

    /**
     * One page of history with its conversation info and referenced members, plus flags telling
     * the caller whether to expect more history before and after it.
     */
    data class Response(val dialog: DialogInfo,
            val history: List<Msg>,
            val hasHistoryBefore: Boolean,
            val hasHistoryAfter: Boolean,
            val members: Profiles)

    private data class ParsedHistory(val dialogInfo: DialogInfo, val history: List<Msg>, val members: Profiles) {
        override fun toString(): String {
            return "ApiResponse(dialogInfo=$dialogInfo, history=$history, members=$members)"
        }
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): Response {
        return when (mode) {
            MessagesGetHistoryApiCmd.Mode.BEFORE -> {
                val request = CachedRequest.Builder()
                        .withPath("messages.getHistory")
                        .withObjectParam("peer_id", peerId)
                        .withObjectParam("start_message_id", msgId)
                        .withObjectParam("count", count)
                        .withParam("extended", "1")
                        .withParam("fields", ApiFields.userFields)
                        .withParam("lang", lang)
                        .setCacheable(ignoreCache)
                        .withBaseUrl("5.83")
                        .build()
                val parsed = executor.executeRequest(request, HistoryParser())
                // Определяем состояние в зависимости от ответа сервера:
                val hasHistoryBefore = parsed.history.size >= count
                // У нас в "before" стратегии "msgId" означает границу нашей истории.
                val hasHistoryAfter = msgId != Int.MAX_VALUE
                // Starting from the builder defaults reports nothing newer. Paging back from an
                // explicit msgId such as 500 reports true.
                MessagesGetHistoryApiCmd.Response(parsed.dialogInfo, parsed.history, hasHistoryBefore, hasHistoryAfter, parsed.members)
            }
            MessagesGetHistoryApiCmd.Mode.AFTER -> {
                val request = CachedRequest.Builder()
                        .withPath("messages.getHistory")
                        .withObjectParam("peer_id", peerId)
                        .withObjectParam("start_message_id", msgId - 1)
                        .withObjectParam("offset", -count)
                        .withObjectParam("count", count)
                        .withParam("extended", "1")
                        .withParam("fields", ApiFields.userFields)
                        .withParam("lang", lang)
                        .setCacheable(ignoreCache)
                        .withBaseUrl("5.83")
                        .build()
                val parsed = executor.executeRequest(request, HistoryParser())
                // Определяем состояние в зависимости от ответа сервера:
                val hasHistoryBefore = msgId > 0
                val hasHistoryAfter = parsed.history.size >= count
                MessagesGetHistoryApiCmd.Response(parsed.dialogInfo, parsed.history, hasHistoryBefore, hasHistoryAfter, parsed.members)
            }
            MessagesGetHistoryApiCmd.Mode.AROUND -> {
                val request = CachedRequest.Builder()
                        .withPath("messages.getHistory")
                        .withObjectParam("peer_id", peerId)
                        .withObjectParam("start_message_id", msgId)
                        .withObjectParam("offset", -count / 2)
                        .withObjectParam("count", count)
                        .withParam("extended", "1")
                        .withParam("fields", ApiFields.userFields)
                        .withParam("lang", lang)
                        .setCacheable(ignoreCache)
                        .withBaseUrl("5.83")
                        .build()
                val parsed = executor.executeRequest(request, HistoryParser())
                // Определяем состояние в зависимости от ответа сервера:
                val hasHistoryBefore = true
                val hasHistoryAfter = true
                MessagesGetHistoryApiCmd.Response(parsed.dialogInfo, parsed.history, hasHistoryBefore, hasHistoryAfter, parsed.members)
            }
        }
    }

    /**
     * Any JSONException from the org.json calls is rethrown as VKApiIllegalResponseException, so
     * malformed replies reach the caller as one exception type.
     */
    private class HistoryParser : ResponseParser<ParsedHistory> {
        @Throws(VKApiException::class)
        override fun parse(json: String): ParsedHistory {
            return parseResponse(json)
        }

        @Throws(VKApiException::class)
        private fun parseResponse(json: String): ParsedHistory {
            try {
                val root = JSONObject(json)
                val response = root.getJSONObject("response")

                // Conversation
                val convs = response.getJSONArray("conversations")
                // Zero or several conversations both throw. That exception is not a JSONException,
                // so it passes the catch below unchanged.
                if (convs.length() != 1) {
                    throw VKApiIllegalResponseException("Expect 1 conversation. Received " + convs.length() + " items")
                }
                val conv = convs.getJSONObject(0)
                val dialogInfo = ConversationParser.parseConversation(conv)

                // History
                val items = response.getJSONArray("items")
                // Messages end up in ascending vkId order, whatever order the items array arrived
                // in.
                val history = MessageListParser.parse(items)
                        .sortedBy { it.vkId }

                // Members
                val profiles = response.optJSONArray("profiles") ?: JSONArray()
                val users = ProfileParser.parseProfiles(profiles)
                val emails = EmailParser2.parseEmails(response.optJSONArray("emails") ?: JSONArray())
                val groups = GroupParser.parseGroups(response.optJSONArray("groups") ?: JSONArray())
                val users2 = Profiles(users, emails, groups)

                return ParsedHistory(dialogInfo, history, users2)
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }

        }
    }
}
