/*
 * Background task that marks a dialog as read up to tillMsgVkId on the server and then deletes the
 * pending storage entry keyed by taskId. The same deletion runs when the task is rejected. When
 * DNR.isDNREnabled returns true for the dialog, execute returns early, so the entry is neither
 * sent nor deleted.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.markasread

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.WorkerTags
import com.vk.im.engine.internal.api_commands.messages.MarkAsReadCmd
import com.vk.im.engine.internal.bg_tasks.BgTask
import sova.x.mods.DNR

class MsgMarkAsReadChangeBgTask(
    val taskId: Int,
    val dialogId: Int,
    val tillMsgVkId: Int
) : BgTask() {

    /**
     * Invalid ids fail at construction with IllegalArgumentException, so execute and onReject can
     * assume valid ids.
     */
    init {
        require(IdValidator.isValidDialogId(dialogId)) { "Illegal dialogId value: $dialogId" }
        require(IdValidator.isValidMsgVkId(tillMsgVkId)) { "Illegal tillMsgVkId value: $tillMsgVkId" }
    }

    override fun getTaskType(): String {
        // The tag is derived only from dialogId, so every mark-as-read task for one dialog reports
        // the same type.
        return WorkerTags.markAsReadServerTag(dialogId)
    }

    /**
     * Rejection deletes the pending entry without calling the API, so a failed task does not leave
     * its record behind.
     */
    override fun onReject(engine: EngineApi, t: Throwable) = markAsRead(engine)

    override fun execute(engine: EngineApi) {
        if (DNR.isDNREnabled(dialogId)) {
            return
        }

        // Api
        val cmd = MarkAsReadCmd(dialogId, tillMsgVkId, true)
        // The storage write runs only after this returns; if it throws, markAsRead is skipped
        // here.
        cmd.execute(engine.apiConfig)

        // DB
        markAsRead(engine)
    }

    private fun markAsRead(engine: EngineApi) {
        engine.storage.messagesDelegate.pendingDelegate.deleteByTaskId(taskId)
    }

    override fun toString(): String {
        return "MsgMarkAsReadChangeBgTask(taskId=$taskId, dialogId=$dialogId, tillMsgVkId=$tillMsgVkId)"
    }
}
