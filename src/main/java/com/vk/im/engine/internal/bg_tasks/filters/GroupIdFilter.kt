/*
 * Matches background tasks that change whether messages from a group are received. It checks the
 * task's groupId against a collection that holds only the id passed to the constructor.
 */
package com.vk.im.engine.internal.bg_tasks.filters

import com.vk.im.engine.internal.bg_tasks.BgTask
import com.vk.im.engine.internal.bg_tasks.TaskFilter
import com.vk.im.engine.internal.bg_tasks.tasks.groups.GroupMsgReceiveEnabledChangeTask
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection

class GroupIdFilter(
        groupId: Int
) : TaskFilter {

    private val groupIds: IntCollection = IntArrayList.of(groupId)

    override fun accept(task: BgTask): Boolean {
        return (task is GroupMsgReceiveEnabledChangeTask) && groupIds.contains(task.groupId)
    }
}
