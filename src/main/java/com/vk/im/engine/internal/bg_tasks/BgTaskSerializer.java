/*
 * Base for converting one background task type to a String and back: subclasses supply the format,
 * and the final serialize and deserialize methods only delegate to them. The name and task class
 * are the two keys the registry uses to index each serializer.
 */
package com.vk.im.engine.internal.bg_tasks;

import android.support.annotation.NonNull;

public abstract class BgTaskSerializer<T extends BgTask> {

    private final String name;
    private final Class<T> taskClass;

    public BgTaskSerializer(Class<T> taskClass, String name) {
        this.taskClass = taskClass;
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final Class<T> getTaskClass() {
        return taskClass;
    }

    @NonNull
    public final String serialize(T task) throws Exception {
        return serializeTask(task);
    }

    public final T deserialize(String data) throws Exception {
        return deserializeTask(data);
    }

    @NonNull
    protected abstract String serializeTask(T task) throws Exception;

    protected abstract T deserializeTask(String data) throws Exception;
}
