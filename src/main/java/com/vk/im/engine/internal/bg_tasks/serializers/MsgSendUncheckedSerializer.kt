/*
 * Writes an unchecked message-send task to JSON under peer_id, text and attachment_str, and
 * rebuilds it from that string. The values are read back in constructor order: peer, text,
 * attachment.
 */
package com.vk.im.engine.internal.bg_tasks.serializers

import com.vk.im.engine.internal.bg_tasks.BgTaskSerializer
import com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendUncheckedBgTask
import org.json.JSONObject

class MsgSendUncheckedSerializer : BgTaskSerializer<MsgSendUncheckedBgTask>(MsgSendUncheckedBgTask::class.java, "msg-send-unchecked") {

    /**
     * A missing key makes getInt or getString throw JSONException, so no partially filled task is
     * built.
     */
    override fun deserializeTask(s: String): MsgSendUncheckedBgTask {
        val j = JSONObject(s)
        val peerId = j.getInt("peer_id")
        val message = j.getString("text")
        val attach = j.getString("attachment_str")
        return MsgSendUncheckedBgTask(peerId, message, attach)
    }

    override fun serializeTask(task: MsgSendUncheckedBgTask): String {
        val j = JSONObject()
        j.put("peer_id", task.peerId)
        j.put("text", task.message)
        j.put("attachment_str", task.attachment)
        return j.toString()
    }
}
