/*
 * Converts a message send task to JSON with dialog id, message local id and two keep flags, and
 * rebuilds the task through its builder.
 */
package com.vk.im.engine.internal.bg_tasks.serializers;

import com.vk.im.engine.internal.bg_tasks.BgTaskSerializer;
import com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendBgTask;

import org.json.JSONObject;

public final class MsgSendSerializer extends BgTaskSerializer<MsgSendBgTask> {

    public MsgSendSerializer() {
        super(com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendBgTask.class, "msg-send");
    }

    @Override
    protected final String serializeTask(MsgSendBgTask task) throws Exception {
        final JSONObject json = new JSONObject();
        json.put("dialog_id", task.getDialogId());
        json.put("msg_local_id", task.getMsgLocalId());
        json.put("keep_snippets", task.isKeepSnippets());
        json.put("keep_fwds", task.isKeepFwds());
        return json.toString();
    }

    @Override
    protected final MsgSendBgTask deserializeTask(String data) throws Exception {
        // Dialog id and message local id must be present, since getInt throws JSONException
        // otherwise. The keep flags use optBoolean, so text without them yields false; for example
        // {"dialog_id":1,"msg_local_id":2} gives false for both flags.
        final JSONObject json = new JSONObject(data);
        return new com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendBgTask.Builder()
                .setDialogId(json.getInt("dialog_id"))
                .setMsgLocalId(json.getInt("msg_local_id"))
                .setKeepFwds(json.optBoolean("keep_fwds", false))
                .setKeepSnippets(json.optBoolean("keep_snippets", false))
                .build();
    }
}
