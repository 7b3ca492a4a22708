/*
 * Requests long-poll server credentials and the event history since a client pts through one
 * execute method, then parses the reply into a LongPollResponse. A Builder collects the
 * parameters, the private constructor copies them, and init rejects out-of-range values, so
 * build() throws before any request is made. doExecute sends the request with fixed protocol
 * versions and hands the body to ResponseParser. The parser always fills the server data, the
 * unread count and any push settings, but fills history, messages and user profiles only when the
 * reply marks history as included. Any JSON error during parsing surfaces as
 * VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.api_commands.longpoll

import android.support.v4.util.ArrayMap
import android.util.SparseArray
import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.internal.api_commands.ApiFields
import com.vk.im.engine.internal.parsers.DocumentDownloader
import com.vk.im.engine.internal.parsers.MemberUtils
import com.vk.im.engine.internal.parsers.MessageListParser
import com.vk.im.engine.internal.parsers.ProfileParser
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.attachments.LpEvent
import com.vk.im.engine.models.conversations.PushSettings
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.users.User
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

internal class LongPollHistoryCommand private constructor(builder: Builder) : ApiRequest<LongPollHistoryCommand.LongPollResponse>() {

    /**
     * Mutable result that ResponseParser fills field by field. The collections start empty and
     * stay empty when the reply has no history section, and pts stays 0 when the server omits it.
     */
    internal class LongPollResponse internal constructor() {
        var server = ""
        var key = ""
        var ts: Long = 0
        var pts: Long = 0
        var unreadDialogs: Int = 0
        val pushSettings = SparseArray<PushSettings>()
        var historyIncluded: Boolean = false
        val history = ArrayList<LpEvent>()
        val messages = ArrayMap<Int, Msg>()
        val profiles = SparseArray<User>()
    }

    /**
     * The getters carry JvmName, so Java callers see pts(), eventsLimit() and so on, and the
     * setters are private, so values change only through the chained set methods. The defaults of
     * -1 and an empty deviceId fail the init checks unless they are set.
     */
    class Builder {
        var pts = -1L
            @JvmName("pts") get
            private set

        var eventsLimit = -1
            @JvmName("eventsLimit") get
            private set

        var msgLimit = -1
            @JvmName("msgLimit") get
            private set

        var deviceId = ""
            @JvmName("deviceId") get
            private set

        var lang = ""
            @JvmName("lang") get
            private set

        var historyVersion = 0
            @JvmName("historyVersion") get
            private set

        var isExtended = false
            @JvmName("isExtended") get
            private set

        /**
         * Named maxPts because it becomes client_max_pts in the request; it must be above 0 by
         * build time.
         */
        fun setPts(maxPts: Long) = also {
            this.pts = maxPts
        }

        /**
         * Stores a fixed 1000 as the limit, which passes the positive check in init.
         */
        fun setDefaultEventsLimit(eventsLimit: Int) = also {
            this.eventsLimit = 1000
        }

        /**
         * Stores a fixed 200 as the message limit.
         */
        fun setDefaultMsgLimit(msgLimit: Int) = also {
            this.msgLimit = 200
        }

        fun setDeviceId(deviceId: String) = also {
            this.deviceId = deviceId
        }

        fun setLang(lang: String) = also {
            this.lang = lang
        }

        fun setHistoryVersion(historyVersion: Int) = also {
            this.historyVersion = historyVersion
        }

        fun setExtended(extended: Boolean) = also {
            this.isExtended = extended
        }

        fun build() = LongPollHistoryCommand(this)
    }

    private val clientMaxPts = builder.pts
    private val eventsLimit = builder.eventsLimit
    private val msgLimit = builder.msgLimit
    private val deviceId = builder.deviceId
    private val lang = builder.lang
    private val historyVersion = builder.historyVersion
    private val extended = builder.isExtended

    /**
     * Example: a Builder with only setPts(5) fails at eventsLimit, which is still -1. Lang and
     * historyVersion are not checked, so their defaults of empty and 0 are accepted.
     */
    init {
        require(clientMaxPts > 0) { "Illegal pts value: $clientMaxPts" }
        require(eventsLimit > 0) { "Illegal eventsLimit value: $eventsLimit" }
        require(msgLimit > 0) { "Illegal msgLimit value: $msgLimit" }
        require(!deviceId.isBlank()) { "Illegal deviceId value: $deviceId" }
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): LongPollResponse {
        // The extended flag decides whether the request is marked cacheable. The lp_version,
        // api_version and func_v values are fixed here and not taken from the Builder.
        val cachedRequest = CachedRequest.Builder()
                .withPath("execute.imGetLongPollHistoryExtended")
                .withObjectParam("client_max_pts", clientMaxPts)
                .withObjectParam("events_limit", eventsLimit)
                .withObjectParam("messages_limit", msgLimit)
                .withParam("user_fields", ApiFields.userFields)
                .withParam("device_id", deviceId)
                .withParam("lang", lang)
                .withObjectParam("lp_version", 4)
                .withParam("api_version", "5.83")
                .withObjectParam("func_v", 4)
                .setCacheable(extended)
                .withBaseUrl("5.83")
                .build()

        // historyVersion is not sent as a request parameter; it only steers how each history event
        // array is parsed.
        return executor.executeRequest(cachedRequest, ResponseParser(historyVersion))
    }

    private class ResponseParser(private val historyVersion: Int) : com.vk.im.api.ResponseParser<LongPollResponse> {

        @Throws(VKApiException::class)
        override fun parse(response: String): LongPollResponse {
            return parseResponse(response)
        }

        @Throws(VKApiException::class)
        private fun parseResponse(response: String): LongPollResponse {
            try {
                // A missing response or server object throws JSONException, which the catch below
                // turns into VKApiIllegalResponseException.
                val json = JSONObject(response).getJSONObject("response")
                val longPollJsonServer = json.getJSONObject("server")

                val longPollResponse = LongPollResponse()
                longPollResponse.server = longPollJsonServer.getString("server")
                longPollResponse.key = longPollJsonServer.getString("key")
                longPollResponse.ts = longPollJsonServer.getLong("ts")
                longPollResponse.pts = longPollJsonServer.optLong("pts", 0)
                longPollResponse.unreadDialogs = json.getInt("unread_dialogs")

                // Push settings are optional: a missing conversations object or items array leaves
                // pushSettings empty, and a repeated peer_id overwrites the earlier entry.
                if (json.has("push")) {
                    val conversations = json.getJSONObject("push").optJSONObject("conversations");
                    val jsonItems = conversations?.optJSONArray("items")

                    if (jsonItems != null) {
                        val count = jsonItems.length()
                        for (i in 0 until count) {
                            val jsonItem = jsonItems.getJSONObject(i)
                            val peerId = jsonItem.getInt("peer_id")
                            // A sound value of 0 means no sound and any other number means sound.
                            // disabled_until is multiplied by 1000, so 1700 becomes 1700000.
                            val pushSettings = PushSettings(
                                    isUseSound = jsonItem.getInt("sound") != 0,
                                    disabledUntil = jsonItem.getLong("disabled_until") * 1000)

                            longPollResponse.pushSettings.put(peerId, pushSettings)
                        }
                    }
                }

                // optString gives the text "false" when history is the boolean false, and the
                // object's text otherwise. With has_spaces_before 0 and a history object,
                // historyIncluded is true. With has_spaces_before 1, or history set to false, the
                // block below is skipped and history, messages and profiles stay empty. If history
                // is absent, nextFrom is empty, the check passes, and getJSONObject below throws.
                val nextFrom = json.optString("history", "")
                val isSpacesBefore = json.getInt("has_spaces_before") == 0
                val isHistoryUpdate = nextFrom != "false"
                longPollResponse.historyIncluded = isSpacesBefore && isHistoryUpdate

                if (isSpacesBefore && isHistoryUpdate) {
                    val histObj = json.getJSONObject("history")

                    // Events the parser returns as null are dropped, so history can hold fewer
                    // entries than the array.
                    if (histObj.has("history") && isHistoryUpdate) {
                        val jsonHist = histObj.getJSONArray("history")
                        longPollResponse.history.ensureCapacity(jsonHist.length())
                        val jsonHistCount = jsonHist.length()
                        for (i in 0 until jsonHistCount) {
                            DocumentDownloader.parseEvent(jsonHist.getJSONArray(i), historyVersion)?.let {
                                longPollResponse.history.add(it)
                            }
                        }
                    }

                    // Messages are keyed by vkId, so a repeated id keeps the last one parsed.
                    if (histObj.has("messages")) {
                        val jsonMsgs = histObj.getJSONObject("messages").getJSONArray("items")
                        longPollResponse.messages.ensureCapacity(jsonMsgs.length())
                        val jsonMsgsCount = jsonMsgs.length()
                        for (i in 0 until jsonMsgsCount) {
                            MessageListParser.parse(jsonMsgs.getJSONObject(i)).let {
                                longPollResponse.messages.put(it.vkId, it)
                            }
                        }
                    }

                    // Only entries whose id MemberUtils classes as USER are parsed, and a missing
                    // id is read as 0 before that check. Profiles are keyed by the parsed id, so a
                    // repeated id keeps the last one.
                    if (histObj.has("profiles")) {
                        val jsonProfiles = histObj.getJSONArray("profiles")
                        val jsonProfilesCount = jsonProfiles.length()
                        for (i in 0 until jsonProfilesCount) {
                            val jsonItem = jsonProfiles.getJSONObject(i)
                            val id = jsonItem.optInt("id", 0)
                            if (MemberUtils.getMemberType(id) == MemberType.USER) {
                                ProfileParser.parse(jsonItem).let {
                                    longPollResponse.profiles.put(it.id, it)
                                }
                            }
                        }
                    }
                }

                return longPollResponse
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }
}
