/*
 * Matches incoming messages to stored ones and gives each one a local id. Stored copies are
 * fetched in bulk, first by server id and then by random id. For each message, a match found by
 * server id is used before a match found by random id. Matched messages take the stored local id
 * and are merged through MsgMerger. Unmatched messages get a fresh id and only have their
 * attachments marked as synced.
 */
package com.vk.im.engine.internal.match

import com.vk.im.engine.EngineApi
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.utils.collection.IntArrayList

internal object MsgMatcher {

    /**
     * Random-id matching only finds stored messages that are still pending, meaning any sync state
     * except DONE.
     */
    private val pendingSyncStates = MsgSyncState.values().filter { it != MsgSyncState.DONE }

    @JvmStatic
    fun matchMessages(engine: EngineApi, originalMessages: List<Msg>): List<Msg> {
        val messages = originalMessages

        val entryStorage = engine.storage.messagesDelegate.entryDelegate

        // select messages by vkId
        val storageMessagesByVkId = entryStorage
                .getByVkIds(messages.filter { it.vkId > 0 }.map { it.vkId })

        // select messages by randomId
        val randomIds = IntArrayList()
        // Messages with no random id (0) are skipped, and so are those already found by server id,
        // which keeps the second query small.
        messages.filter { it.randomId != 0 && !storageMessagesByVkId.containsKey(it.vkId) }
                .forEach { randomIds.add(it.randomId) }
        val storageMessagesByRandomId = entryStorage
                .getByRandomIds(randomIds, pendingSyncStates)

        // processing messages
        val result = ArrayList<Msg>(messages.size)
        messages.forEach {
            val storedMessage: Msg?
            val vkId = it.vkId

            // For example, a message with vkId 0 and randomId 55 misses the first map. If a
            // pending stored message with randomId 55 has localId 7, the message gets localId 7.
            storedMessage = storageMessagesByVkId[vkId] ?: storageMessagesByRandomId[it.randomId]

            // messages not found
            if (storedMessage == null) {
                // A message with no stored match gets a new local id, by which it is stored.
                it.localId = engine.storage.profilesDelegate.generateId()
                if (it is MsgFromUser) {
                    MsgMerger.mergeAttaches(engine, it.attaches)
                    MsgMerger.mergeFwdMsgs(engine, it.forwards)
                }
            }
            // found message
            else {
                it.localId = storedMessage.localId
                MsgMerger.mergeMessage(engine, it, storedMessage)
            }

            // The result holds the same message objects, mutated in place, in input order.
            result.add(it)
        }

        return result
    }
}
