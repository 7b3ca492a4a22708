package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.MsgDeleteEvent
import com.vk.im.engine.event.OnMsgEditEvent
import com.vk.im.engine.internal.api_commands.messages.DeleteMessagesApiCmd
import com.vk.im.engine.internal.api_commands.messages.MarkAsImportantApiCmd
import com.vk.im.engine.internal.storage.delegates.messages.entry.MsgCondition
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Marks the sent messages [msgLocalIds] of [dialogId] on the server and then in storage: deletes them (for all
 * members when [forAll]) or reports them as spam (messages.delete; the dialog is posted again), else marks them
 * [important] or not (messages.markAsImportant; each message is posted as edited). Events carry [useId] as tag.
 * Returns false when no message was sent.
 */
class MsgsMarkCmd(
    private val dialogId: Int,
    private val msgLocalIds: IntCollection,
    private val delete: Boolean = false,
    private val spam: Boolean = false,
    private val important: Boolean = false,
    private val forAll: Boolean = false,
    private val useId: Any? = null
) : BaseCommand<Boolean>() {

    override fun execute(env: EngineApi): Boolean {
        val msgs = env.storage.messagesDelegate.entryDelegate.getByLocalIds(msgLocalIds)
        val sent = ArrayList<Msg>()
        val vkIds = IntArrayList()
        for (i in 0 until msgs.size()) {
            val msg = msgs.valueAt(i)
            if (msg.dialogId == dialogId && msg.vkId > 0) {
                sent.add(msg)
                vkIds.add(msg.vkId)
            }
        }
        if (vkIds.isEmpty) return false
        if (!delete && !spam) {
            MarkAsImportantApiCmd(vkIds, important).execute(env.apiConfig)
            sent.forEach { it.isImportant = important }
            env.storage.messagesDelegate.entryDelegate.put(sent)
            env.dispatchAll(this, sent.map { OnMsgEditEvent(useId ?: this, dialogId, it.localId) })
            return true
        }
        DeleteMessagesApiCmd(vkIds, forAll, spam, false).execute(env.apiConfig)
        env.storage.runInTransaction {
            vkIds.forEach { vkId ->
                val condition = MsgCondition.Builder().byDialogId(dialogId).byVkIdRange(vkId, vkId).build()
                env.storage.messagesDelegate.historyDelegate.deleteMessages(condition)
                env.storage.messagesDelegate.entryDelegate.deleteByCondition(condition)
            }
        }
        env.dispatch(this, MsgDeleteEvent(useId ?: this, dialogId, sent))
        env.cacheDispatcher.dispatchDialog(useId ?: this, dialogId)
        return true
    }
}
