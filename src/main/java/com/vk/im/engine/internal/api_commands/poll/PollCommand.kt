/*
 * Builds one long-poll request from a builder and parses the server's reply into the next ts, pts
 * and a list of events. The builder's values are copied into a LongPollConfig when the command is
 * constructed, so later changes to the builder do not reach it. Execution hands the config and the
 * parser to the executor. The parser reads each update through DocumentDownloader with the same
 * protocol version the request announced.
 */
package com.vk.im.engine.internal.api_commands.poll

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.LongPollConfig
import com.vk.im.api.LongPollMode
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.internal.parsers.DocumentDownloader
import com.vk.im.engine.models.attachments.LpEvent
import org.json.JSONException
import org.json.JSONObject

/**
 * One request to the long poll server: waits up to timeout for updates after ts and parses them into LpEvents.
 */
class PollCommand private constructor(builder: Builder) : ApiRequest<PollCommand.Response>() {

    class Response(val ts: Long, val pts: Long, val events: List<LpEvent>)

    class Builder {
        internal var server = ""
        internal var key = ""
        internal var ts = 0L
        internal var timeout = 0L
        internal var extended = false

        /**
         * A null server or key is stored as an empty string.
         */
        fun setServer(server: String?) = also { this.server = server ?: "" }
        fun setKey(key: String?) = also { this.key = key ?: "" }
        fun setTs(ts: Long) = also { this.ts = ts }
        fun setTimeout(timeout: Long) = also { this.timeout = timeout }
        fun setExtended(extended: Boolean) = also { this.extended = extended }
        fun build() = PollCommand(this)
    }

    /**
     * The extended flag adds EXTENDED to the four base modes; otherwise only those four are sent.
     */
    private val config = LongPollConfig.Builder()
            .setUrl(builder.server)
            .setKey(builder.key)
            .setTs(builder.ts)
            .setTimeout(builder.timeout)
            .setModes(if (builder.extended) MODES + LongPollMode.EXTENDED else MODES)
            .setVersion(VERSION.toString())
            .build()

    override fun doExecute(executor: ApiExecutor): Response = executor.executeRequest(config, Parser)

    private object Parser : ResponseParser<Response> {
        override fun parse(response: String): Response {
            try {
                val json = JSONObject(response)
                val updates = json.getJSONArray("updates")
                val events = ArrayList<LpEvent>(updates.length())
                for (i in 0 until updates.length()) {
                    // Updates for which parseEvent returns null are dropped, so events can be
                    // shorter than updates.
                    DocumentDownloader.parseEvent(updates.getJSONArray(i), VERSION)?.let { events.add(it) }
                }
                // ts is required and pts is optional, with 0 as its default; a missing ts or
                // updates array ends in VKApiIllegalResponseException.
                return Response(json.getLong("ts"), json.optLong("pts", 0), events)
            } catch (e: JSONException) {
                throw VKApiIllegalResponseException(e)
            }
        }
    }

    private companion object {
        const val VERSION = 3
        val MODES = setOf(LongPollMode.ATTACH_INFO, LongPollMode.PTS, LongPollMode.ONLINE_PLATFORM, LongPollMode.RANDOM_ID)
    }
}
