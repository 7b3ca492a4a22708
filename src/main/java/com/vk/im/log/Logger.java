/*
 * Logging contract with four severities. Each severity takes a plain message, and some also take
 * format arguments or a throwable.
 */
package com.vk.im.log;

import android.support.annotation.NonNull;

public interface Logger {
    void verbose(@NonNull String message);

    void verbose(@NonNull String message, @NonNull Object... args);

    void verbose(@NonNull Throwable throwable);


    void debug(@NonNull String message);

    void debug(@NonNull String message, @NonNull Object... args);


    void warning(@NonNull String message);

    void warning(@NonNull String message, @NonNull Throwable throwable);


    void error(@NonNull String message);

    void error(@NonNull String message, @NonNull Throwable throwable);

    void error(@NonNull Throwable throwable);
}
