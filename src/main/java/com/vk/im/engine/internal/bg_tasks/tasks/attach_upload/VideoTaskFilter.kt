/*
 * Matches background tasks to one attach: only a MsgVideoUploadTask whose attachLocalId equals the
 * attach's localId is accepted, so a running video upload can be found again.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import com.vk.im.engine.internal.bg_tasks.BgTask
import com.vk.im.engine.internal.bg_tasks.TaskFilter
import com.vk.im.engine.internal.bg_tasks.tasks.videoupload.MsgVideoUploadTask
import com.vk.im.engine.models.attaches.Attach

internal class VideoTaskFilter(private val attach: Attach) : TaskFilter {
    override fun accept(task: BgTask): Boolean {
        val videoUploadTask = if (task is MsgVideoUploadTask) task else null
        return videoUploadTask?.attachLocalId == attach.localId

    }
}
