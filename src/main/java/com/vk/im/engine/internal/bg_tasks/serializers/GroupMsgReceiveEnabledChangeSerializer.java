/*
 * Turns a group message-receive change task into JSON holding group id, enabled flag and last
 * message id, and builds the task back from that text.
 */
package com.vk.im.engine.internal.bg_tasks.serializers;

import com.vk.im.engine.internal.bg_tasks.BgTaskSerializer;
import com.vk.im.engine.internal.bg_tasks.tasks.groups.GroupMsgReceiveEnabledChangeTask;

import org.json.JSONObject;

public final class GroupMsgReceiveEnabledChangeSerializer extends BgTaskSerializer<GroupMsgReceiveEnabledChangeTask> {

    public GroupMsgReceiveEnabledChangeSerializer() {
        super(com.vk.im.engine.internal.bg_tasks.tasks.groups.GroupMsgReceiveEnabledChangeTask.class, "groups-msg-receive-enabled-change");
    }

    @Override
    protected final String serializeTask(GroupMsgReceiveEnabledChangeTask task) throws Exception {
        final JSONObject json = new JSONObject();
        json.put("group_id", task.getGroupId());
        json.put("is_enabled", task.isReceiveEnabled());
        // The last message id goes under the key "version", and deserializeTask reads that same
        // key, so renaming either side alone breaks the round trip.
        json.put("version", task.getLastMsgId());
        return json.toString();
    }

    @Override
    protected final GroupMsgReceiveEnabledChangeTask deserializeTask(String data) throws Exception {
        // All three keys are required: getInt and getBoolean throw JSONException when a key is
        // absent or of the wrong type.
        final JSONObject json = new JSONObject(data);
        return new GroupMsgReceiveEnabledChangeTask.Builder()
                .setGroupId(json.getInt("group_id"))
                .setIsReceiveEnabled(json.getBoolean("is_enabled"))
                .setLastMsgId(json.getInt("version"))
                .build();
    }
}
