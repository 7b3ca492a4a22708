/*
 * Parses a messages.searchConversations response into a Result that holds only dialogs and member
 * profiles, leaving the message fields at their defaults so SearchCommand reads just those two.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ResponseParser
import com.vk.im.engine.internal.parsers.ConversationsResponseParser
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.DialogInfo

internal object SearchConversationsParser : ResponseParser<SearchCommand.Result> {
    override fun parse(s: String): SearchCommand.Result {
        val dialogs = ArrayList<DialogInfo>()
        val profiles = Profiles()
        ConversationsResponseParser.parseDialogs(s, dialogs, profiles)
        return SearchCommand.Result(dialogs = dialogs, membersInfo = profiles)
    }
}
