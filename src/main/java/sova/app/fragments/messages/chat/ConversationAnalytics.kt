/*
 * Sends a messages_open_conversation stats event tagged with the given peer id.
 */
package sova.app.fragments.messages.chat

import sova.x.data.StatsTracker

object ConversationAnalytics {
    @JvmStatic
    fun logOpenConversation(id: Int) {
        StatsTracker.event("messages_open_conversation").put("peer_id", id).send()
    }
}
