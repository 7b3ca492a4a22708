/*
 * Matches only dialog notification change tasks whose dialogId equals the constructor value; tasks
 * of any other type never match, whatever their ids.
 */
package com.vk.im.engine.internal.bg_tasks.filters

import com.vk.im.engine.internal.bg_tasks.BgTask
import com.vk.im.engine.internal.bg_tasks.TaskFilter
import com.vk.im.engine.internal.bg_tasks.tasks.dialognotifications.DialogNotificationsChangeTask

class TaskIdFilter(
        private val taskId: Int
) : TaskFilter {

    override fun accept(task: BgTask): Boolean {
        return task is DialogNotificationsChangeTask && (task.dialogId == taskId)
    }
}
