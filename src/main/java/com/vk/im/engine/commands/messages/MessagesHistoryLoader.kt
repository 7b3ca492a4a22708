/*
 * Loads one page of a dialog's message history from the network and writes the result into local
 * storage. load turns the requested mode into a starting or centre message id. For weight-based
 * modes it first looks in local history through findAnchorVkId and findNearestMessage. It then
 * sends a before/after or around request and wraps the response, together with that anchor id, in
 * a HistoryResult. storeHistory takes such a result and merges its messages and then its dialog
 * info inside one storage transaction.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.api_commands.messages.MessagesGetHistoryApiCmd
import com.vk.im.engine.internal.merge.dialogs.DialogsMerge
import com.vk.im.engine.internal.merge.messages.MsgSimpleMerge
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.messages.HistoryEntry
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.dialogs.DialogInfo
import java.io.IOException

/*
 * Исполняет запрос на получение истории сообщений из сети.
 */
object MessagesHistoryLoader {

    /**
     * Holds the response of one request plus anchorMsgVkId, the id the request started from or
     * centred on; storeHistory hands that id to the message merge together with the list.
     */
    data class HistoryResult(
        val dialog: DialogInfo,
        val history: List<Msg>,
        val hasHistoryBefore: Boolean,
        val hasHistoryAfter: Boolean,
        val anchorMsgVkId: Int) {

        override fun toString(): String {
            return "Result(dialog=$dialog, history=$history, hasHistoryBefore=$hasHistoryBefore, " +
                "hasHistoryAfter=$hasHistoryAfter, anchorMsgVkId=$anchorMsgVkId)"
        }
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    fun load(engine: EngineApi, args: MsgHistoryGetArgs): HistoryResult {
        // Weight modes must first resolve a local weight to a server id; vkId modes send args.vkId
        // unchanged. AROUND_WEIGHT always resolves with Direction.AFTER, so when nothing is found
        // locally it centres on 0 rather than Int.MAX_VALUE. AROUND_UNREAD throws
        // UnsupportedOperationException.
        return when (args.mode) {
            MsgHistoryGetMode.SINCE_WEIGHT -> {
                val from = findAnchorVkId(engine, args.dialogId, args.weight, args.direction)
                requestHistory(engine, args.dialogId, from, args.direction, args.limit, args.isAwaitNetwork)
            }

            MsgHistoryGetMode.AROUND_WEIGHT -> {
                val around = findAnchorVkId(engine, args.dialogId, args.weight, Direction.AFTER)
                requestHistoryAround(engine, args.dialogId, around, args.limit, args.isAwaitNetwork)
            }

            MsgHistoryGetMode.SINCE_VK_ID -> {
                requestHistory(engine, args.dialogId, args.vkId, args.direction, args.limit, args.isAwaitNetwork)
            }

            MsgHistoryGetMode.AROUND_VK_ID -> {
                requestHistoryAround(engine, args.dialogId, args.vkId, args.limit, args.isAwaitNetwork)
            }

            MsgHistoryGetMode.AROUND_UNREAD -> throw UnsupportedOperationException()
        }
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    private fun requestHistory(engine: EngineApi,
                               dialogId: Int,
                               fromVkId: Int,
                               direction: Direction,
                               limit: Int,
                               forceRefresh: Boolean): HistoryResult {
        // Every direction other than BEFORE is sent as an AFTER request.
        val mode = when {
            direction == Direction.BEFORE -> MessagesGetHistoryApiCmd.Mode.BEFORE
            else -> MessagesGetHistoryApiCmd.Mode.AFTER
        }

        val request = MessagesGetHistoryApiCmd.HistoryRequestBuilder()
            .setPeerId(dialogId)
            .setModeAndMsgId(mode, fromVkId)
            .setCount(limit)
            .setIgnoreCache(forceRefresh)
            .build()

        // Blocking network call; any declared exception propagates to the caller, so nothing gets
        // stored for a failed request.
        val response = request.execute(engine.apiConfig)

        return HistoryResult(
            dialog = response.dialog,
            history = response.history,
            hasHistoryBefore = response.hasHistoryBefore,
            hasHistoryAfter = response.hasHistoryAfter,
            anchorMsgVkId = fromVkId
        )
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    private fun requestHistoryAround(engine: EngineApi,
                                     dialogId: Int,
                                     msgVkId: Int,
                                     limit: Int,
                                     forceRefresh: Boolean): HistoryResult {
        val request = MessagesGetHistoryApiCmd.HistoryRequestBuilder()
            .setPeerId(dialogId)
            .setModeAndMsgId(MessagesGetHistoryApiCmd.Mode.AROUND, msgVkId)
            .setCount(limit)
            .setIgnoreCache(forceRefresh)
            .build()

        val response = request.execute(engine.apiConfig)

        return HistoryResult(
            dialog = response.dialog,
            history = response.history,
            hasHistoryBefore = response.hasHistoryBefore,
            hasHistoryAfter = response.hasHistoryAfter,
            anchorMsgVkId = msgVkId
        )
    }

    private fun findAnchorVkId(engine: EngineApi, dialogId: Int, weight: Peer, direction: Direction): Int {
        // A weight that already maps to a positive server id is used directly; a null or
        // non-positive result falls through to scanning local entries.
        val cached = engine.storage.messagesDelegate.historyDelegate.getVkIdByWeight(weight) ?: 0
        if (cached > 0) {
            return cached
        }

        return when (direction) {
            // Prefers the nearest real message below the weight unless it is flagged first, then
            // the nearest above unless flagged last, then the one below even if first. Example:
            // below is first and nothing lies above, so the below id is used; with no local
            // messages at all the result is 0.
            Direction.AFTER -> {
                val nearestLocalBefore = findNearestMessage(engine, dialogId, weight, Direction.BEFORE)
                val nearestLocalAfter = findNearestMessage(engine, dialogId, weight, Direction.AFTER)
                when {
                    nearestLocalBefore != null && !nearestLocalBefore.isFirst -> nearestLocalBefore.vkId
                    nearestLocalAfter != null && !nearestLocalAfter.isLast -> nearestLocalAfter.vkId
                    nearestLocalBefore != null -> nearestLocalBefore.vkId
                    else -> 0
                }
            }

            // Mirror of the AFTER case: nearestLocalBefore here holds the result of the AFTER
            // scan, and nearestLocalAfter holds the BEFORE scan. The entry above is tried unless
            // last, then the one below unless first, then the one above; with none the result is
            // Int.MAX_VALUE.
            Direction.BEFORE -> {
                val nearestLocalBefore = findNearestMessage(engine, dialogId, weight, Direction.AFTER)
                val nearestLocalAfter = findNearestMessage(engine, dialogId, weight, Direction.BEFORE)
                when {
                    nearestLocalBefore != null && !nearestLocalBefore.isLast -> nearestLocalBefore.vkId
                    nearestLocalAfter != null && !nearestLocalAfter.isFirst -> nearestLocalAfter.vkId
                    nearestLocalBefore != null -> nearestLocalBefore.vkId
                    else -> Int.MAX_VALUE
                }
            }
        }
    }

    private fun findNearestMessage(engine: EngineApi, dialogId: Int, from: Peer, direction: Direction): HistoryEntry? {
        // Local entries are read in pages of this size.
        val limit = 10

        var fromReal = from
        // Pages until an entry with a positive vkId turns up or a page comes back short. Example:
        // 25 local entries, none with a real id, give pages of 10, 10 and 5, and the short third
        // page returns null.
        while (true) {
            val entries = engine.storage.messagesDelegate.historyDelegate
                .queryMessagesByWeight(dialogId, fromReal, direction, limit)
            val result = entries.find { it.vkId > 0 } // ищем первую запись с настоящим vkId
            if (result != null) {
                return result
            }

            if (entries.size < limit) {
                return null
            }
            fromReal = entries.last().weight // продолжаем поиск от последней полученной записи
        }
    }

    /**
     * Сохраняет историю сообщений в хранилище.
     */
    @JvmStatic
    fun storeHistory(engine: EngineApi, result: HistoryResult) {
        // The message merge and the dialog merge run in one transaction, so both commit together.
        engine.storage.runInTransaction(object : Query<Any> {
            override fun run(storage: EngineStorage): Any? {
                MsgSimpleMerge.MessagesMergeBuilder()
                    .withDialogId(result.dialog.dialogId)
                    .withMsgList(result.history, result.anchorMsgVkId)
                    .withUpdatePrev(!result.hasHistoryBefore)
                    .withUpdateNext(!result.hasHistoryAfter)
                    .build()
                    .map(engine)

                // The dialog is merged after the messages; its map value becomes the transaction's
                // result, which storeHistory does not use.
                return DialogsMerge(result.dialog).map(engine)
            }
        })
    }
}
