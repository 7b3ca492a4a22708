/*
 * Logger that checks the requested severity against the shared level on each call and, if the
 * message is not filtered out, passes the tag, a LogType and the message to L. The formatting
 * overloads build the string first and then reuse the plain ones.
 */
package com.vk.im.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import sova.app.utils.L;

class LoggerImpl implements Logger {
    @NonNull
    private final String tag;
    @NonNull
    private final AtomicReference<LogLevel> globalLevel;
    @Nullable
    private LogLevel cachedLevel;

    public LoggerImpl(@Nullable String name, @NonNull AtomicReference<LogLevel> globalLevel) {
        // A null name falls back to the tag "LoggerImpl".
        this.tag = name != null ? name : LoggerImpl.class.getSimpleName();
        this.globalLevel = globalLevel;
    }

    @Override
    public final void verbose(@NonNull String message) {
        if (isLoggable(LogLevel.VERBOSE)) return;
        L.log(L.LogType.v, tag, message);
    }

    @Override
    public final void verbose(@NonNull String message, @NonNull Object... args) {
        // The string is formatted before the level check. Locale.US keeps number formatting the
        // same whatever the device locale.
        verbose(String.format(Locale.US, message, args));
    }

    @Override
    public final void debug(@NonNull String message) {
        if (isLoggable(LogLevel.DEBUG)) return;
        L.log(L.LogType.d, tag, message);
    }

    @Override
    public final void debug(@NonNull String message, @NonNull Object... args) {
        debug(String.format(Locale.US, message, args));
    }

    @Override
    public final void warning(@NonNull String message) {
        if (isLoggable(LogLevel.WARNING)) return;
        L.log(L.LogType.w, tag, message);
    }

    @Override
    public final void warning(@NonNull String message, @NonNull Throwable t) {
        if (isLoggable(LogLevel.WARNING)) return;
        L.logWithThrowable(L.LogType.w, tag, message, t);
    }

    @Override
    public final void verbose(@NonNull Throwable t) {
        // A throwable given to verbose is logged at warning level with an empty message, so the
        // warning threshold applies to it.
        warning("", t);
    }

    @Override
    public final void error(@NonNull String message) {
        if (isLoggable(LogLevel.ERROR)) return;
        L.log(L.LogType.e, tag, message);
    }

    @Override
    public final void error(@NonNull String message, @NonNull Throwable t) {
        if (isLoggable(LogLevel.ERROR)) return;
        L.logWithThrowable(L.LogType.e, tag, message, t);
    }

    @Override
    public final void error(@NonNull Throwable t) {
        // Logged with an empty message through the two-argument error.
        error("", t);
    }

    // True when the current level is above the given one, so the message is skipped
    private boolean isLoggable(LogLevel level) {
        LogLevel currentLevel = cachedLevel != null
                ? cachedLevel
                : globalLevel.get();
        // Filtering depends on the declaration order of LogLevel constants, so reordering that
        // enum changes which messages are skipped.
        return currentLevel.ordinal() > level.ordinal();
    }
}
