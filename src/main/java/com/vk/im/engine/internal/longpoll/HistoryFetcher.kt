/*
 * Fetches the dialog info and newest message for one dialog id at a time and collects them into
 * maps the caller owns. HistoryLoader passes one instance to forEach over the requested dialog
 * ids, so one history request is made per id. All calls share the same dialogs, latestMsgs and
 * members.
 */
package com.vk.im.engine.internal.longpoll

import android.util.SparseArray
import com.vk.core.extensions.set
import com.vk.im.api.ApiExecutor
import com.vk.im.engine.internal.api_commands.messages.MessagesGetHistoryApiCmd
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntCollection
import java.util.HashMap

internal class HistoryFetcher(
    private val loader: HistoryLoader,
    private val executor: ApiExecutor,
    private val dialogs: SparseArray<DialogInfo>,
    private val latestMsgs: HashMap<Int, Msg>,
    private val members: Profiles
) : IntCollection.IntVisitor {

    override fun accept(dialogId: Int) {
        // Mode BEFORE from Int.MAX_VALUE with a count of 1 asks for just the newest message.
        val historyCommand = MessagesGetHistoryApiCmd.HistoryRequestBuilder()
            .setPeerId(dialogId)
            .setModeAndMsgId(MessagesGetHistoryApiCmd.Mode.BEFORE, Int.MAX_VALUE)
            .setCount(1)
            .setIgnoreCache(loader.extended)
            .build()

        val response = historyCommand.execute(executor)
        // Results are keyed by the id in the response, not by the dialogId argument.
        val id = response.dialog.dialogId
        val msg = response.history.lastOrNull()

        dialogs.set(id, response.dialog)
        // An empty history stores the dialog but adds no latestMsgs entry.
        if (msg != null) {
            latestMsgs[id] = msg
        }
        members.mergeFrom(response.members)
    }
}
