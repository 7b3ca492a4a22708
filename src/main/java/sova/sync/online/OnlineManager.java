/*
 * Starts and stops VkOnlineService from anywhere in the app, with an optional delayed stop. The
 * delayed stop is a runnable posted to a main-looper Handler. start, stop and stopDelayed each
 * remove any pending runnable first, so calling start during the delay cancels the scheduled stop.
 */
package sova.sync.online;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import sova.x.VKApplication;

public class OnlineManager {

    private static OnlineManager instance;

    public static OnlineManager getInstance() {
        synchronized (OnlineManager.class) {
            if (instance == null) {
                instance = new OnlineManager();
            }
        }
        return instance;
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance, so removeCallbacks can find and cancel it.
     */
    private StopOnlineRunnable stopRunnable = new StopOnlineRunnable();

    private OnlineManager() {
        // private constructor
    }

    public final void start() {
        handler.removeCallbacks(stopRunnable);
        final Context context = VKApplication.appContext;
        context.startService(new Intent(context, VkOnlineService.class));
    }

    public final void stop() {
        handler.removeCallbacks(stopRunnable);
        final Context context = VKApplication.appContext;
        context.stopService(new Intent(context, VkOnlineService.class));
    }

    public final void stopDelayed(long ms) {
        handler.removeCallbacks(stopRunnable);
        // Example: stopDelayed(0) stops now, while stopDelayed(60000) stops in a minute unless
        // start or another stop call comes first.
        if (ms <= 0L) {
            stop();
        } else {
            handler.postDelayed(stopRunnable, ms);
        }
    }

    private final class StopOnlineRunnable implements Runnable {
        @Override
        public final void run() {
            stop();
        }
    }
}
