/*
 * Matches message-send background tasks whose msgLocalId is in a given id collection, and labels
 * the filter with a description in toString.
 */
package com.vk.im.engine.internal.bg_tasks.filters

import com.vk.im.engine.internal.bg_tasks.BgTask
import com.vk.im.engine.internal.bg_tasks.TaskFilter
import com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendBgTask
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntCollections

class MsgIdSetRejectFilter(
        private val ids: IntCollection,
        private val description: String
) : TaskFilter {

    /**
     * Single-id form: wraps msgLocalId in a one-element collection via IntCollections.of, so
     * accept works just as it does with a set of one.
     */
    constructor(msgLocalId: Int, description: String)
            : this(IntCollections.of(msgLocalId), description)

    override fun accept(task: BgTask): Boolean {
        return (task is MsgSendBgTask) && ids.contains(task.msgLocalId)
    }

    override fun toString(): String {
        return "RejectMsgSend($description)"
    }
}
