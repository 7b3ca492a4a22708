package com.vk.attachpicker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

import com.vk.core.util.AppContextHolder;

/**
 * The picker's access to the main thread and the application context.
 */
public final class UiThread2 {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThread2() {
    }

    public static Context getContext() {
        return AppContextHolder.appContext;
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Context appContext() {
        return getContext();
    }

    public static Context get() {
        return getContext();
    }

    public static int getColor(@ColorRes int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    public static void runDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    /** Runs r at once on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /** Runs r after the messages queued now and the ones those queue: past the next layout. */
    public static void runPostPost(final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.post(r);
            }
        });
    }
}
