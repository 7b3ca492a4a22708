package sova.app.utils;

import android.content.Context;

/**
 * The default handler of uncaught exceptions: logs the crash, then hands it on to the handler that was
 * installed before (which ends the process).
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            L.e(throwable, "uncaught exception in thread", thread.getName(), context.getPackageName());
        } catch (Throwable ignored) {
        }
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
