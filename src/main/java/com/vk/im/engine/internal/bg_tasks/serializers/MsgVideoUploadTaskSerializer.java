/*
 * Converts a video upload task to JSON with dialog id, message local id, attachment local id and
 * upload URL, and restores it through the task's builder. The dialog and message ids stored here
 * are the values that DialogIdFilter and MsgLocalIdFilter test.
 */
package com.vk.im.engine.internal.bg_tasks.serializers;

import com.vk.im.engine.internal.bg_tasks.BgTaskSerializer;
import com.vk.im.engine.internal.bg_tasks.tasks.videoupload.MsgVideoUploadTask;

import org.json.JSONObject;

public final class MsgVideoUploadTaskSerializer extends BgTaskSerializer<MsgVideoUploadTask> {

    public MsgVideoUploadTaskSerializer() {
        super(com.vk.im.engine.internal.bg_tasks.tasks.videoupload.MsgVideoUploadTask.class, "msg-video-upload");
    }

    @Override
    protected final String serializeTask(MsgVideoUploadTask task) throws Exception {
        final JSONObject json = new JSONObject();
        json.put("dialog_id", task.getDialogId());
        json.put("msg_local_id", task.getMsgLocalId());
        json.put("attach_local_id", task.getAttachLocalId());
        // If getUploadUrl returns null, org.json's put removes the key, and getString in
        // deserializeTask then throws.
        json.put("upload_url", task.getUploadUrl());
        return json.toString();
    }

    @Override
    protected final MsgVideoUploadTask deserializeTask(String data) throws Exception {
        // All four keys are required: getInt and getString throw JSONException when a key is
        // missing or of the wrong type.
        final JSONObject json = new JSONObject(data);
        return new com.vk.im.engine.internal.bg_tasks.tasks.videoupload.MsgVideoUploadTask.VideoUploadTaskBuilder()
                .setDialogId(json.getInt("dialog_id"))
                .setMsgLocalId(json.getInt("msg_local_id"))
                .setAttachLocalId(json.getInt("attach_local_id"))
                .setUploadUrl(json.getString("upload_url"))
                .build();
    }
}
