/*
 * Stores each peer's MessageNotificationInfo, which holds the container plus the list of message
 * lines, in CacheManager under "push_message_<peerId>". Every write replaces the whole entry.
 * clearMessageInfo saves an all-null info instead of removing the entry, so readers see a null
 * container and list.
 */
package com.vk.pushes.dispatch

import com.vk.common.cache.CacheManager
import com.vk.dto.pushes.MessageNotificationInfo
import com.vk.dto.pushes.PushMessage
import com.vk.extensions.blockingGetOrNull
import com.vk.pushes.messages.url.MessageNotification.MessageNotificationContainer
import io.reactivex.Observable

object PushMessageStore {

    /**
     * Flattens the loaded iterable into single MessageNotificationInfo emissions.
     */
    fun loadMessageInfo(peerId: Int): Observable<MessageNotificationInfo> =
            CacheManager.load<MessageNotificationInfo>("push_message_$peerId").flatMapIterable { it }

    fun saveMessageInfo(peerId: Int, info: MessageNotificationInfo) {
        CacheManager.save("push_message_$peerId", info)
    }

    fun clearMessageInfo(peerId: Int) {
        CacheManager.save("push_message_$peerId", MessageNotificationInfo(null, null, null))
    }

    fun addMessage(container: MessageNotificationContainer, imageUrl: String) {
        val info = loadMessageInfo(container.peerId).blockingGetOrNull()
        val list = info?.pushes?.toMutableList() ?: mutableListOf()
        // A chat line is attributed to chatSender, other dialogs to the title; a null sender or
        // text becomes an empty string.
        val sender = if (container.isChat) container.chatSender else container.title
        val pushMessage = PushMessage(container.messageId, sender ?: "", container.messageText ?: "")
        // A push whose id is already stored replaces that line rather than adding a second one.
        val idx = list.indexOfFirst { it.id == container.messageId }
        if (idx >= 0) {
            list[idx] = pushMessage
        } else {
            list.add(pushMessage)
        }
        // The incoming container and image URL replace the stored ones, even when the line only
        // replaced an existing one.
        saveMessageInfo(container.peerId, MessageNotificationInfo(container, imageUrl, list))
    }

    fun getSortedMessages(peerId: Int?): List<PushMessage> {
        val info = if (peerId != null) loadMessageInfo(peerId).blockingGetOrNull() else null
        return info?.pushes?.sortedBy { it.id } ?: emptyList()
    }
}
