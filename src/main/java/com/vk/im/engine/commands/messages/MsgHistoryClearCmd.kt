/*
 * Clears a dialog's message history in a fixed order. It first waits for the dialog's pending
 * background tasks, then sends the delete request, then removes the dialog's stored messages up to
 * the message id that the request returned. After that it fetches the newest message from the
 * network, and only then dispatches a content-changed event. The waits come first so that the
 * background tasks found for the dialog finish before the request and the local deletion. The
 * history is reloaded before listeners are notified.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.api_commands.Preconditions
import com.vk.im.engine.internal.api_commands.messages.DeleteConversationApiCmd
import com.vk.im.engine.internal.bg_tasks.filters.DialogIdFilter
import com.vk.im.engine.internal.bg_tasks.filters.MsgIdRejectFilter
import com.vk.im.engine.internal.futures.FutureUtils
import com.vk.im.engine.internal.storage.delegates.messages.entry.MsgCondition
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.Source

class MsgHistoryClearCmd(
    private val dialogId: Int,
    private val isAwaitNetwork: Boolean,
    private val changerTag: Any?
) : BaseCommand<Boolean>() {

    init {
        // Checks the dialog id at construction, so an invalid id is rejected before any command
        // work starts.
        Preconditions.requireValue("dialogId", dialogId, IdValidator.isValidDialogId(dialogId))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgHistoryClearCmd) return false

        if (dialogId != other.dialogId) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    /**
     * Hashes the same three values that equals compares, so equal commands get equal hashes; a
     * null changerTag adds 0.
     */
    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MsgHistoryClearCmd(dialogId=$dialogId, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    @Throws(Exception::class)
    override fun execute(env: EngineApi): Boolean {
        // Await pending background tasks of the dialog
        FutureUtils.awaitAll(env.bgTaskManager.findTasks(DialogIdFilter(dialogId)))
        // This second wait covers tasks matched by the reject filter for this dialog, in addition
        // to those found by dialog id.
        FutureUtils.awaitAll(env.bgTaskManager.findTasks(MsgIdRejectFilter(dialogId, "clear msg history")))

        // 1. Sending network request
        val cmid = DeleteConversationApiCmd(dialogId, isAwaitNetwork).execute(env.apiConfig) as Int? ?: 0

        // Storing changes into the storage
        env.storage.runInTransaction {
            // A null response becomes 0, so a null or non-positive id leaves storage untouched.
            // For example, cmid 120 limits the deletion to this dialog's vk ids from 1 up to 120.
            if (cmid > 0) {
                deleteMessages(env, MsgCondition.Builder().byDialogId(dialogId).byVkIdRange(1, cmid).build())
            }
        }

        // 2. Loading the most recent message from the network
        env.executeBlocking(
            this,
            MsgHistoryGetCmd(
                MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                    .setDialogId(dialogId)
                    .sinceWeight(Peer.latest(), Direction.BEFORE)
                    .setLimit(1)
                    .setSource(Source.NETWORK)
                    .setAwaitNetwork(isAwaitNetwork)
                    .setChangerTag(changerTag)
                    .build()
            )
        )

        // 3. Notify about the change
        env.dispatch(this, ContentChangedEvent(changerTag))
        // The result is true whenever no step throws; a failure surfaces as an exception, not as
        // false.
        return true
    }

    /** The dialog's messages that match are removed from its history and from the messages. */
    private fun deleteMessages(env: EngineApi, condition: MsgCondition) {
        // Called only inside the transaction in execute, so both deletions use one condition and
        // are applied together.
        env.storage.messagesDelegate.historyDelegate.deleteMessages(condition)
        env.storage.messagesDelegate.entryDelegate.deleteByCondition(condition)
    }
}
