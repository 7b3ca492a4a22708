/*
 * Converts mark-as-read background tasks to and from a flat JSON string with the integer keys
 * task_id, dialog_id and till_msg_vk_id. Both methods must use the same key names so that stored
 * tasks load back.
 */
package com.vk.im.engine.internal.bg_tasks.serializers

import com.vk.im.engine.internal.bg_tasks.BgTaskSerializer
import com.vk.im.engine.internal.bg_tasks.tasks.markasread.MsgMarkAsReadChangeBgTask
import org.json.JSONObject

class MarkAsReadChangeSerializer : BgTaskSerializer<MsgMarkAsReadChangeBgTask>(MsgMarkAsReadChangeBgTask::class.java, "msg-mark-as-read-change") {

    /**
     * getInt throws JSONException if a key is missing or not numeric, so a malformed record fails
     * here instead of yielding a default.
     */
    override fun deserializeTask(s: String): MsgMarkAsReadChangeBgTask {
        val j = JSONObject(s)
        return MsgMarkAsReadChangeBgTask(
                j.getInt("task_id"),
                j.getInt("dialog_id"),
                j.getInt("till_msg_vk_id")
        )
    }

    override fun serializeTask(task: MsgMarkAsReadChangeBgTask): String {
        val j = JSONObject()
        j.put("task_id", task.taskId)
        j.put("dialog_id", task.dialogId)
        j.put("till_msg_vk_id", task.tillMsgVkId)
        return j.toString()
    }
}
