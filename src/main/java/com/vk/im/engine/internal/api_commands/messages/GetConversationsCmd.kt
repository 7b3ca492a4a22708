/*
 * Loads one page of the conversation list through messages.getConversations, paging by start
 * message id and count. Each item is parsed into a DialogInfo plus its last message.
 * GetConversationsBuilder collects startMsgId, limit, lang and the awaitNetwork flag, with
 * defaults. The constructor copies them and checks startMsgId and limit before any request is
 * built. doExecute sends them with extended output and a new ConversationsParser. The parser
 * returns the dialogs in reply order, the last messages keyed by dialog id, the unread count and
 * the reply's profiles, emails and groups.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetConversationsCmd(builder: GetConversationsBuilder) : ApiRequest<GetConversationsCmd.ConversationsResponse>() {

    /**
     * The values are copied from the builder at construction, so later builder calls do not change
     * this command.
     */
    private val startMsgId: Int = builder.startMsgId
    private val limit: Int = builder.limit
    private val lang: String = builder.lang
    private val awaitNetwork: Boolean = builder.isAwaitNetwork

    init {
        // Preconditions.requireValue receives a name, the value and the result of its check. With
        // the defaults, startMsgId Int.MAX_VALUE goes through IdValidator.isValidId and limit 50
        // passes limit > 0. A limit of 0 or -1 fails the check.
        Preconditions.requireValue("startMsgId", builder.startMsgId, IdValidator.isValidId(builder.startMsgId))
        Preconditions.requireValue("limit", builder.limit, builder.limit > 0)
    }

    /**
     * Two commands are equal when all four request values match, so two identical page requests
     * compare equal. hashCode below mixes the same four values.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GetConversationsCmd) return false

        if (startMsgId != other.startMsgId) return false
        if (limit != other.limit) return false
        if (lang != other.lang) return false
        if (awaitNetwork != other.awaitNetwork) return false

        return true
    }

    override fun hashCode(): Int {
        var result = startMsgId
        result = 31 * result + limit
        result = 31 * result + lang.hashCode()
        result = 31 * result + awaitNetwork.hashCode()
        return result
    }

    override fun toString(): String {
        return "MessagesGetConversationsApiCmd(startMsgId=$startMsgId, limit=$limit, lang='$lang', awaitNetwork=$awaitNetwork)"
    }

    /**
     * lang is sent as given, including the builder's empty default. awaitNetwork goes to
     * setCacheable.
     */
    override fun doExecute(executor: ApiExecutor): ConversationsResponse {
        return executor.executeRequest(
            CachedRequest.Builder()
                .withPath("messages.getConversations")
                .withObjectParam("start_message_id", startMsgId)
                .withObjectParam("count", limit)
                .withParam("extended", "1")
                .withParam("fields", ApiFields.userFields)
                .withParam("lang", lang)
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.83")
                .build(),
            ConversationsParser()
        )
    }

    /**
     * latestMsg maps each dialog id, widened to Long, to that dialog's last message. unreadCount
     * is 0 when the reply lacks unread_count.
     */
    class ConversationsResponse(
        val dialogs: List<DialogInfo>?,
        val latestMsg: HashMap<Long, Msg>?,
        val unreadCount: Int,
        val members: Profiles?
    ) {
        override fun equals(other: Any?): Boolean {
            return this === other || other is ConversationsResponse &&
                    dialogs == other.dialogs &&
                    latestMsg == other.latestMsg &&
                    unreadCount == other.unreadCount &&
                    members == other.members
        }

        override fun hashCode(): Int {
            var result: Int = dialogs?.hashCode() ?: 0
            result = 31 * result + (latestMsg?.hashCode() ?: 0)
            result = 31 * result + unreadCount
            result = 31 * result + (members?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Response(dialogs=$dialogs, latestMsg=$latestMsg, unreadCount=$unreadCount, members=$members)"
        }
    }

    class GetConversationsBuilder {
        /**
         * Defaults to Int.MAX_VALUE as the starting message id, with limit 50 and an empty lang.
         * Each setter returns the same builder, so calls can be chained.
         */
        var startMsgId = Int.MAX_VALUE
            private set

        var limit = 50
            private set

        var lang = ""
            private set

        var isAwaitNetwork = false
            private set

        fun setStartMsgId(startMsgId: Int): GetConversationsBuilder {
            this.startMsgId = startMsgId
            return this
        }

        fun setLimit(limit: Int): GetConversationsBuilder {
            this.limit = limit
            return this
        }

        fun setLang(lang: String): GetConversationsBuilder {
            this.lang = lang
            return this
        }

        // The flag is set to the given argument.
        fun setAwaitNetwork(awaitNetwork: Boolean): GetConversationsBuilder {
            this.isAwaitNetwork = awaitNetwork
            return this
        }
    }

    private class ConversationsParser : ResponseParser<ConversationsResponse> {

        override fun parse(responseStr: String): ConversationsResponse {
            return parseResponse(responseStr)
        }

        /** @throws VKApiIllegalResponseException
         */
        @Throws(VKApiIllegalResponseException::class)
        private fun parseResponse(responseStr: String): ConversationsResponse {
            try {
                val response = JSONObject(responseStr).getJSONObject("response")
                // items is required, and every item must carry both a conversation and a
                // last_message object. getJSONObject throws on a missing key, so one incomplete
                // item fails the whole page.
                val itemsJson = response.getJSONArray("items")

                val parsedDialogs = ArrayList<DialogInfo>(itemsJson.length())
                // Both collections are sized to the item count. A later item with the same
                // dialogId replaces the earlier map entry, while parsedDialogs keeps both.
                val latestMsgMap = HashMap<Long, Msg>(itemsJson.length())

                for (i in 0 until itemsJson.length()) {
                    val itemJson = itemsJson.getJSONObject(i)

                    // Info
                    val conversationJson = itemJson.getJSONObject("conversation")
                    val dialog = ConversationParser.parseConversation(conversationJson)

                    // Latest msg
                    val lastMsgJson = itemJson.getJSONObject("last_message")
                    val msg = MessageListParser.parse(lastMsgJson)
                    // The dialog is added only after both parsers succeed, so the list and the map
                    // stay in step. The map key is dialogId widened to Long, e.g. dialog 42 is
                    // stored under 42L.
                    parsedDialogs.add(dialog)
                    latestMsgMap[dialog.dialogId.toLong()] = msg
                }

                // unread count
                val unreadCount = response.optInt("unread_count", 0)
                // Missing profiles, emails or groups arrays become empty ones, so Profiles always
                // gets three lists, possibly empty.
                val profilesJson = response.optJSONArray("profiles") ?: JSONArray()
                val profiles = ProfileParser.parseProfiles(profilesJson)
                val emailsJson = response.optJSONArray("emails") ?: JSONArray()
                val emails = EmailParser2.parseEmails(emailsJson)
                val groupsJson = response.optJSONArray("groups") ?: JSONArray()
                val groups = GroupParser.parseGroups(groupsJson)
                val members = Profiles(profiles, emails, groups)

                return ConversationsResponse(parsedDialogs, latestMsgMap, unreadCount, members)
            } catch (e: JSONException) {
                // Only JSONException is converted. Exceptions of other types from the parsers
                // propagate as they are.
                throw VKApiIllegalResponseException(e)
            }

        }
    }

}
