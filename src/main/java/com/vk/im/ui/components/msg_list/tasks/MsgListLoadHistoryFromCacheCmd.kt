/*
 * Reads one page of a dialog's message history from the local cache only and folds it into history
 * the caller already holds. execute runs three nested blocking commands in order: the dialog
 * lookup, the page read, and the entity load for the new page. Only after those does it build the
 * display entry list from the merged history. No step touches the network, so the result reflects
 * whatever the cache holds at that moment.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.CacheLifetimeHelper
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.commands.messages.MsgHistoryGetArgs
import com.vk.im.engine.commands.messages.MsgHistoryGetCmd
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.messages.MsgHistory
import com.vk.im.engine.utils.MessageHistoryMerger
import com.vk.im.ui.components.msg_list.models.HistoryFromCacheModel
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList

class MsgListLoadHistoryFromCacheCmd(
        private val dialogId: Int,
        private val sinceWeight: Peer,
        private val direction: Direction,
        private val limit: Int,
        private val history: MsgHistory,
        private val readTill: Int
) : BaseCommand<HistoryFromCacheModel>() {

    private lateinit var commandEnv: EngineApi

    override fun toString() =
            "MsgListLoadHistoryFromCacheCmd(dialogId=$dialogId, sinceWeight=$sinceWeight, " +
                    "direction=$direction, limit=$limit, readTill=$readTill)"

    /**
     * Equality covers dialogId, sinceWeight, direction, limit and readTill but not history, so two
     * commands that differ only in the history they merge into compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MsgListLoadHistoryFromCacheCmd
        if (dialogId != other.dialogId) return false
        if (sinceWeight != other.sinceWeight) return false
        if (direction != other.direction) return false
        if (limit != other.limit) return false
        if (readTill != other.readTill) return false
        return true
    }

    /**
     * Mixes the same five fields as equals with the usual 31 multiplier, keeping hashCode
     * consistent with equals.
     */
    override fun hashCode() =
            (((dialogId * 31 + sinceWeight.hashCode()) * 31 + direction.hashCode()) * 31 + limit) * 31 +
                    readTill.hashCode()

    override fun execute(env: EngineApi): HistoryFromCacheModel {
        commandEnv = env
        // The dialog is taken from the cache, matching the cache-only history read below.
        val dialogs = env.executeBlocking(this, GetDialogCmd(dialogId, Source.CACHE))
        val args = MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(dialogId)
                .sinceWeight(sinceWeight, direction)
                .setLimit(limit)
                .setSource(Source.CACHE)
                .build()
        val historyNew = env.executeBlocking(this, MsgHistoryGetCmd(args))
        // The caller's history and the fresh page are merged, and the merged history is what gets
        // displayed and returned.
        val merged = MessageHistoryMerger.merge(history, historyNew)
        // Related entities are loaded only for the freshly read page, not for the whole merged
        // history.
        val re = env.executeBlocking(this, MsgListEntitiesLoadCmd(historyNew.list))
        val lifetime = CacheLifetimeHelper.getSessionCacheLifetime(env)
        // The entry list is built from the merged history, the read-till position and the session
        // cache lifetime.
        val entryList = EntryList(merged, readTill, lifetime)
        return HistoryFromCacheModel(dialogs, merged, entryList, re)
    }
}
