/*
 * Converts a dialog notification change task to a JSON object holding dialog id, disabled-until
 * time and sound flag. It rebuilds the task from that text through the task's builder, and the
 * registry finds it under the name given to super.
 */
package com.vk.im.engine.internal.bg_tasks.serializers;

import com.vk.im.engine.internal.bg_tasks.BgTaskSerializer;
import com.vk.im.engine.internal.bg_tasks.tasks.dialognotifications.DialogNotificationsChangeTask;

import org.json.JSONObject;

public final class DialogNotificationsChangeSerializer extends BgTaskSerializer<DialogNotificationsChangeTask> {

    public DialogNotificationsChangeSerializer() {
        // The registry looks serializers up by this name, so it must not collide with the name of
        // any other registered serializer.
        super(com.vk.im.engine.internal.bg_tasks.tasks.dialognotifications.DialogNotificationsChangeTask.class, "dialogs-notifications-change");
    }

    @Override
    protected final String serializeTask(DialogNotificationsChangeTask task) throws Exception {
        final JSONObject json = new JSONObject();
        json.put("dialog_id", task.getDialogId());
        json.put("disabled_until", task.getDisabledUntil());
        json.put("is_use_sound", task.isUseSound());
        return json.toString();
    }

    @Override
    protected final DialogNotificationsChangeTask deserializeTask(String data) throws Exception {
        // Malformed text fails here. The builder chain then needs all three keys, as getInt,
        // getLong and getBoolean throw JSONException when one is missing or of the wrong type.
        final JSONObject json = new JSONObject(data);
        return new DialogNotificationsChangeTask.DialogNotificationsChangeBuilder()
                .setDialogId(json.getInt("dialog_id"))
                .setDisabledUntil(json.getLong("disabled_until"))
                .setUseSound(json.getBoolean("is_use_sound"))
                .build();
    }
}
