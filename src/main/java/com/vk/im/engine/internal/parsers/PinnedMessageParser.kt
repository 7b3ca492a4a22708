package com.vk.im.engine.internal.parsers

import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.PinnedMsg
import org.json.JSONObject

/** The pinned message of a conversation's chat_settings; none when absent. */
object PinnedMessageParser {
    @JvmStatic
    fun parse(json: JSONObject?): PinnedMsg? =
        json?.let { (MessageListParser.parse(it) as? MsgFromUser)?.let { msg -> PinnedMsg(msg) } }
}
