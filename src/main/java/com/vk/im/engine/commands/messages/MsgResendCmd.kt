package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendBgTask
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSyncState

/**
 * Sends a message again whose send failed: it is marked as being sent (its failed attaches to upload again) and
 * a send task is queued for it. A message that did not fail is left as it is.
 */
class MsgResendCmd(private val msgLocalId: Int, private val dialogId: Int) : BaseCommand<Boolean>() {

    override fun execute(env: EngineApi): Boolean {
        val entries = env.storage.messagesDelegate.entryDelegate
        val msg = entries.getByLocalId(msgLocalId) as? MsgFromUser ?: return false
        if (!msg.isSyncFailed) return false
        resend(env, this, msg)
        return true
    }

    override fun toString(): String = "MsgResendCmd(msgLocalId=$msgLocalId, dialogId=$dialogId)"

    companion object {
        /** Marks [msg] as being sent, its failed attaches to upload again, stores it and queues its send task. */
        @JvmStatic
        fun resend(env: EngineApi, cause: Any, msg: MsgFromUser) {
            msg.syncState = MsgSyncState.IN_PROGRESS
            msg.attaches.filter { it.syncState.isFailed }.forEach { it.syncState = AttachSyncState.UPLOAD_REQUIRED }
            env.storage.messagesDelegate.entryDelegate.put(listOf(msg))
            env.dispatch(cause, MsgSyncStateEvent(cause, msg.dialogId, msg.localId))
            env.bgTaskManager.enqueue(cause, MsgSendBgTask.Builder()
                    .setDialogId(msg.dialogId)
                    .setMsgLocalId(msg.localId)
                    .build())
        }
    }
}
