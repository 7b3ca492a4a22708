/*
 * Hands out Logger instances and holds the process-wide log level. Every logger receives the same
 * AtomicReference, so setLevel changes the threshold of loggers already created and is seen across
 * threads.
 */
package com.vk.im.log;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

public final class LogManager {
    @NonNull
    private static final AtomicReference<LogLevel> globalLevel = new AtomicReference<>(LogLevel.VERBOSE);

    public static void setLevel(@NonNull LogLevel level) {
        // The explicit check is needed because @NonNull is not enforced at runtime.
        if (level == null) {
            throw new NullPointerException("Expecting not null log level!");
        }
        globalLevel.set(level);
    }

    @NonNull
    public static Logger getLogger(@NonNull Class<?> clazz) {
        return getLogger(clazz.getSimpleName());
    }

    @NonNull
    public static Logger getLogger(@NonNull String name) {
        // A new logger is built on every call and none are cached.
        return new LoggerImpl(name, globalLevel);
    }
}
