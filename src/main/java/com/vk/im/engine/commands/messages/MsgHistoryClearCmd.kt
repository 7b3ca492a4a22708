package com.vk.im.engine.commands.messages

import com.vk.im.engine.Env
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.api_commands.Preconditions
import com.vk.im.engine.internal.api_commands.messages.DeleteConversationApiCmd
import com.vk.im.engine.internal.bg_tasks.filters.DialogIdRejectFilter
import com.vk.im.engine.internal.bg_tasks.filters.MsgIdRejectFilter
import com.vk.im.engine.internal.futures.FutureUtils
import com.vk.im.engine.internal.storage.delegates.messages.MessagesDelegate
import com.vk.im.engine.internal.merge.messages.MessagesMerger
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.Source

/**
 * Clears the dialog's history on the server, merges the result into storage, reloads the newest
 * message from the network and then emits ContentChangedEvent.
 */
class MsgHistoryClearCmd(
    private val dialogId: Int,
    private val isAwaitNetwork: Boolean,
    private val changerTag: Any?
) : BaseCommand() {

    init {
        // An invalid dialogId fails at construction, before any background task is awaited or any
        // request is sent.
        Preconditions.checkArg("dialogId", dialogId, IdValidator.isValidDialogId(dialogId))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgHistoryClearCmd) return false

        if (dialogId != other.dialogId) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + isAwaitNetwork.hashCode()
        // A null changerTag hashes as 0, which keeps hashCode consistent with equals.
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MsgHistoryClearCmd(dialogId=$dialogId, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    @Throws(Exception::class)
    override fun execute(env: Env): Any {
        // Await pending background tasks of the dialog
        FutureUtils.awaitAll(env.bgTaskManager().filter(DialogIdRejectFilter(dialogId)))
        // Both waits finish before the delete request is sent, so tasks picked by these filters
        // are done before the history changes.
        FutureUtils.awaitAll(env.bgTaskManager().filter(MsgIdRejectFilter(dialogId, "clear msg history")))

        // 1. Sending network request
        val cmid = DeleteConversationApiCmd(dialogId, isAwaitNetwork).execute(env.apiConfig())

        // Storing changes into the storage
        env.storage().runInTransaction {
            MessagesMerger(MessagesDelegate.forDialog(dialogId, 0)).merge(env)

            // The range merge runs only for a positive cmid; zero or a negative value skips it.
            if (cmid > 0) {
                MessagesMerger(MessagesDelegate.forDialogRange(dialogId, 1, cmid)).merge(env)
            }
        }

        // 2. Loading the most recent message from the network
        env.executeBlocking(
            this,
            MsgHistoryGetCmd(
                MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                    .setDialogId(dialogId)
                    .sinceWeight(Peer.defaultPeer(), Direction.BEFORE)
                    .setLimit(1)
                    .setSource(Source.NETWORK)
                    .setAwaitNetwork(isAwaitNetwork)
                    .setChangerTag(changerTag)
                    .build()
            )
        )

        // 3. Notify about the change
        env.dispatch(this, ContentChangedEvent(changerTag))
        // Returns true once the reload and the event have been submitted.
        return true
    }
}
