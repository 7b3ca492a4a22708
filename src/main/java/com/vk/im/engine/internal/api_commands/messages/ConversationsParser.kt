/*
 * Parses a response string into DialogInfo objects, one per element of response.items, kept in
 * array order.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ResponseParser
import com.vk.im.engine.internal.parsers.ConversationParser
import com.vk.im.engine.models.dialogs.DialogInfo
import org.json.JSONObject

/*
* {
*   "response": {
*     "items": [
*       {...}
*     ]
*   }
* }
* */
internal object ConversationsParser : ResponseParser<List<DialogInfo>> {
    override fun parse(s: String): List<DialogInfo> {
        val list = ArrayList<DialogInfo>()
        val json = JSONObject(s)
        // If the response or items key is missing, the org.json getters throw JSONException
        // instead of producing an empty list; an empty items array yields an empty list.
        val items = json.getJSONObject("response").getJSONArray("items")
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val c = ConversationParser.parseConversation(it)
            list.add(c)
        }
        return list
    }
}
