/*
 * Builds one page of the dialogs list from storage alone. It queries latest-message entries by
 * weight, then reads their dialogs and messages in two batch calls. It also sets flags telling
 * whether older dialogs exist in storage or only on the server.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.storage.dialogmodel.toDialog
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.dialogs.DialogsHistory
import com.vk.im.engine.utils.collection.IntArrayList

/**
 * One page of the stored dialogs list, newest first: the dialogs whose latest message weighs at
 * most [since] (from the top when [since] is empty), each with its latest message.
 */
class DialogsHistoryCacheCmd(private val since: Peer, private val limit: Int) : BaseCommand<DialogsHistory>() {

    override fun execute(env: EngineApi): DialogsHistory {
        val storage = env.storage
        // A zero since value means no anchor, so the query starts from the top at Peer.max().
        val start = if (since.getValue() == 0L) Peer.max() else since
        // One extra entry is fetched only to learn whether more stored dialogs follow; e.g. limit
        // 20 returning 21 entries sets hasHistoryBeforeCached.
        val entries = storage.messagesDelegate.historyDelegate.queryLatestMessages(start, Direction.BEFORE, Peer.min(), limit + 1)
        val page = entries.take(limit)
        val dialogIds = IntArrayList(page.size)
        val msgIds = IntArrayList(page.size)
        page.forEach {
            dialogIds.add(it.dialogId)
            msgIds.add(it.localId)
        }
        val dialogs = storage.dialogsDelegate.entryDelegate.getByIds(dialogIds)
        val msgs = storage.messagesDelegate.entryDelegate.getByLocalIds(msgIds)
        val history = DialogsHistory()
        page.forEach { entry ->
            val dialog = dialogs.get(entry.dialogId) ?: return@forEach
            history.list.add(dialog.toDialog().apply { latestPeer = entry.weight })
            msgs.get(entry.localId)?.let { history.latestMsg.put(entry.dialogId, it) }
        }
        val delegate = storage.dialogsDelegate.entryDelegate
        val fullyLoaded = delegate.getHistoryFlags()?.isFullyLoaded == true || delegate.isEndReached()
        // More history exists when storage has more, or when the stored list is neither flagged
        // fully loaded nor at its end, so the rest must come from the network.
        history.hasHistoryBefore = entries.size > limit || !fullyLoaded
        history.hasHistoryBeforeCached = entries.size > limit
        return history
    }

    override fun toString(): String = "DialogsHistoryCacheCmd(since=$since, limit=$limit)"
}
