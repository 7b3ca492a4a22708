/*
 * Matches message-send background tasks whose dialogId equals the localId given at construction.
 * toString labels the filter with the caller's description text.
 */
package com.vk.im.engine.internal.bg_tasks.filters

import com.vk.im.engine.internal.bg_tasks.BgTask
import com.vk.im.engine.internal.bg_tasks.TaskFilter
import com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendBgTask

class MsgIdRejectFilter(
        private val localId: Int,
        private val description: String
) : TaskFilter {

    override fun accept(task: BgTask): Boolean {
        return (task is MsgSendBgTask) && (localId == task.dialogId)
    }

    override fun toString(): String {
        return "RejectMsgSend($description)}"
    }
}
