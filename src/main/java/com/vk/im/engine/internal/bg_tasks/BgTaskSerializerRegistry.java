/*
 * Indexes a fixed set of task serializers two ways, by name and by task class. A task can then be
 * written through its class and read back through the stored name. Both maps are filled only in
 * the constructor, since register is private and called nowhere else. Lookups that miss throw
 * ImEngineException instead of returning null.
 */
package com.vk.im.engine.internal.bg_tasks;

import android.support.annotation.NonNull;

import com.vk.im.engine.exceptions.ImEngineException;
import com.vk.im.engine.internal.bg_tasks.serializers.StubTestTaskSerializer;
import com.vk.im.engine.internal.bg_tasks.serializers.DialogNotificationsChangeSerializer;
import com.vk.im.engine.internal.bg_tasks.serializers.GroupMsgReceiveEnabledChangeSerializer;
import com.vk.im.engine.internal.bg_tasks.serializers.MsgSendSerializer;
import com.vk.im.engine.internal.bg_tasks.serializers.MarkAsReadChangeSerializer;
import com.vk.im.engine.internal.bg_tasks.serializers.MsgSendUncheckedSerializer;
import com.vk.im.engine.internal.bg_tasks.serializers.MsgVideoUploadTaskSerializer;

import java.util.HashMap;
import java.util.Map;

/*package*/final class BgTaskSerializerRegistry {
    private final Map<String, BgTaskSerializer<?>> byName = new HashMap<>();

    private final Map<Class<?>, BgTaskSerializer<?>> byClass = new HashMap<>();

    /**
     * Each serializer added here becomes reachable by both its name and its task class; for a task
     * type not listed, both lookups throw.
     */
    public BgTaskSerializerRegistry() {
        register(new DialogNotificationsChangeSerializer());
        register(new GroupMsgReceiveEnabledChangeSerializer());
        register(new MsgSendSerializer());
        register(new MsgSendUncheckedSerializer());
        register(new MsgVideoUploadTaskSerializer());
        register(new MarkAsReadChangeSerializer());
        register(new StubTestTaskSerializer());
    }

    @NonNull
    public final BgTaskSerializer<?> getSerializer(@NonNull String name) throws ImEngineException {
        BgTaskSerializer<?> serializer = byName.get(name);
        if (serializer == null) {
            throw new ImEngineException("No serializer for bg task. Task will be ignored. Serializer id: " + name);
        }
        return serializer;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public final <T extends BgTask> BgTaskSerializer<T> getSerializer(@NonNull Class<T> taskClass) throws ImEngineException {
        // The cast holds because byClass is keyed by each serializer's own getTaskClass. The map
        // matches the exact class only, so a subclass of a registered task type is not found.
        BgTaskSerializer<T> serializer = (BgTaskSerializer<T>) byClass.get(taskClass);
        if (serializer == null) {
            throw new ImEngineException("No serializer for bg task. Task will be ignored. Task: " + taskClass);
        }
        return serializer;
    }

    private void register(BgTaskSerializer<?> serializer) {
        // A later serializer with the same name or task class replaces the earlier one in that
        // map, so both keys must be unique.
        byName.put(serializer.getName(), serializer);
        byClass.put(serializer.getTaskClass(), serializer);
    }
}
