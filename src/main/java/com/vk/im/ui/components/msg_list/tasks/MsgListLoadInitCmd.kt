/*
 * Engine command that builds the first screen of a message list. It fetches the dialog from the
 * actual source, picks a pivot id to load around, and tries the cached history first. It falls
 * back to the actual source only when the cache does not reach the pivot. It then wraps the
 * history in an EntryList, reads the delete-for-all flag and packs everything into a
 * LoadInitModel. Every nested command runs through env.executeBlocking, so execute returns only
 * after all of them finish.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.CacheLifetimeHelper
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.GetDeleteForAllFlagCmd
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.commands.messages.MsgHistoryExtGetCmd
import com.vk.im.engine.commands.messages.MsgHistoryGetArgs
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.MsgHistoryExt
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList

internal class MsgListLoadInitCmd(private val dialogId: Int, private val openAtMsgVkId: Int, private val limit: Int, private val extra: Any) : BaseCommand<LoadInitModel>() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgListLoadInitCmd) return false

        // extra counts toward equality and the hash even though toString leaves it out, so
        // commands that differ only in extra print the same but compare unequal.
        return dialogId == other.dialogId
                && openAtMsgVkId == other.openAtMsgVkId
                && limit == other.limit
                && extra == other.extra
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + openAtMsgVkId
        result = 31 * result + limit
        result = 31 * result + extra.hashCode()
        return result
    }

    override fun toString() = "MsgListLoadInitCmd(dialogId=$dialogId, openAtMsgVkId=$openAtMsgVkId, limit=$limit)"

    override fun execute(env: EngineApi): LoadInitModel {
        val cacheLifetime = CacheLifetimeHelper.getSessionCacheLifetime(env)

        // awaitNetwork = true makes the dialog read wait on the network rather than settle for a
        // stale copy.
        val params = DialogsLoadParams(dialogId = dialogId, source = Source.ACTUAL, awaitNetwork = true, payload = extra)
        val d = getDialogs(env, params)
        // Throws NullPointerException if the returned map has no value for dialogId.
        val dialog = d.getValue(dialogId)!!
        val lastMsgId = dialog.lastMsgId
        val hasMoreAfter = dialog.countUnread > 0

        val readWeight: Int = lastMsgId
        // With openAtMsgVkId = -1, lastMsgId = 500 and 3 unread, the pivot is 501, just past the
        // last known message; with no unread it is Int.MAX_VALUE, meaning the end of history; any
        // openAtMsgVkId >= 0 is used as is.
        val pivotWeight = if (openAtMsgVkId >= 0) openAtMsgVkId else if (hasMoreAfter) lastMsgId + 1 else Int.MAX_VALUE
        val openAtLast = openAtMsgVkId < 0

        var s = loadMessages(env, dialog.id, pivotWeight, limit, Source.CACHE, extra)
        val msgList = s.history

        // The three flags split the pivot into start (0 or 1), end (Int.MAX_VALUE) and middle;
        // only a negative pivot, such as lastMsgId + 1 below zero, matches none of them.
        val rangeStart = pivotWeight == 0 || pivotWeight == 1
        val rangeEnd = pivotWeight == Int.MAX_VALUE
        val rangeMiddle = pivotWeight > 1 && pivotWeight < Int.MAX_VALUE
        // True when opening at the bottom of a dialog that has unread messages, which is the
        // middle-range case built from lastMsgId + 1.
        val skipInliftHistory = openAtLast && hasMoreAfter

        // Whether the cached history already reaches the requested position
        val inCache = if (msgList.list.isEmpty()) {
            // no msgs at all
            msgList.isComplete
        } else if (rangeStart) {
            !msgList.hasHistoryBefore
        } else if (rangeEnd) {
            !msgList.hasHistoryAfter
        } else if (rangeMiddle) {
            // In this case a cached window that covers the pivot is still rejected when it is
            // partial; the nested branches reduce to covers(pivotWeight) && !isPartial.
            if (skipInliftHistory) {
                if (msgList.covers(pivotWeight)) {
                    if (msgList.isPartial) {
                        false
                    } else {
                        true
                    }
                } else {
                    false
                }
            } else {
                msgList.covers(pivotWeight)
            }
        } else {
            // Reached only when pivotWeight is negative.
            throw RuntimeException("Expecting this clause to be not achieved")
        }

        if (!inCache) {
            // Replaces the cached result wholesale, so the returned history and profiles all come
            // from the same load.
            s = loadMessages(env, dialog.id, pivotWeight, limit, Source.ACTUAL, extra)
        }

        // readWeight is lastMsgId of the freshly fetched dialog, not of the loaded messages.
        val entryList = EntryList(s.history, readWeight, cacheLifetime)
        val deleteForAllChecked = getDeleteForAllChecked(env)

        return LoadInitModel(d, s.history, s.profiles, deleteForAllChecked, entryList)
    }

    private fun getDialogs(env: EngineApi, params: DialogsLoadParams): EntityIntMap<Dialog> {
        val cmd = GetDialogCmd(params)
        return env.executeBlocking(this, cmd)
    }

    private fun loadMessages(env: EngineApi, dialogId: Int, aroundVkId: Int, limit: Int, source: Source, changerTag: Any?): MsgHistoryExt {
        val histArgs = MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(dialogId)
                .aroundVkId(aroundVkId)
                .setLimit(limit)
                .setSource(source)
                .setAwaitNetwork(true)
                .setChangerTag(changerTag)
                .build()

        return env.executeBlocking(this, MsgHistoryExtGetCmd(histArgs))
    }

    private fun getDeleteForAllChecked(env: EngineApi): Boolean {
        val cmd = GetDeleteForAllFlagCmd()
        return env.executeBlocking(this, cmd)
    }
}
