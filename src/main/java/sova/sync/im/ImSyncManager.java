/*
 * Controls the messaging long-poll service from the main thread by sending action intents to
 * VkImSyncService, which then starts or stops the engine's long poll. Every start and stop method
 * first removes both pending handler tasks, so a delayed stop queued earlier cannot fire after a
 * newer request. A delayed stop is a StopWhenIdleTask posted to a main-looper Handler. When it
 * runs, it sends the same stop-when-idle intent as the immediate method.
 */
package sova.sync.im;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;

import sova.im.ImManager;
import sova.x.VKApplication;

public class ImSyncManager {

    private static final Logger LOG = LogManager.getLogger("ImEngine");

    private static ImSyncManager instance;

    /**
     * Creates the instance on first call inside a class-level lock, so concurrent first callers
     * share one object.
     */
    public static ImSyncManager getInstance() {
        synchronized (ImSyncManager.class) {
            if (instance == null) {
                instance = new ImSyncManager();
            }
        }
        return instance;
    }

    /**
     * Bound to the main looper, so delayed stop tasks run on the main thread whichever thread
     * posted them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private StopServiceTask stopServiceTask = new StopServiceTask();
    private StopWhenIdleTask stopWhenIdleTask = new StopWhenIdleTask();

    private ImSyncManager() {
        // singleton
    }

    public static boolean isRunning() {
        return ImManager.getEngine().isLongPollRunning();
    }

    public final void startLongPollService() {
        LOG.debug("#startLongPollService");
        // Cancelling both pending stops keeps an earlier delayed stop from shutting down the poll
        // that is being started now.
        handler.removeCallbacks(stopServiceTask);
        handler.removeCallbacks(stopWhenIdleTask);
        final Context context = VKApplication.appContext;
        final Intent intent = new Intent(context, VkImSyncService.class);
        intent.setAction("ACTION_START");
        context.startService(intent);
    }

    /**
     * Sends ACTION_START_ONCE, which the service turns into a start followed at once by a
     * stop-when-idle request, so the poll runs only until the engine is idle.
     */
    public final void startLongPollServiceOnce() {
        LOG.debug("#startLongPollServiceOnce");
        handler.removeCallbacks(stopServiceTask);
        handler.removeCallbacks(stopWhenIdleTask);
        final Context context = VKApplication.appContext;
        final Intent intent = new Intent(context, VkImSyncService.class);
        intent.setAction("ACTION_START_ONCE");
        context.startService(intent);
    }

    public final void stopLongPollService() {
        LOG.debug("#stopLongPollService");
        handler.removeCallbacks(stopServiceTask);
        handler.removeCallbacks(stopWhenIdleTask);
        final Context context = VKApplication.appContext;
        // Stopping the service triggers its onDestroy, which stops the long poll if it is running.
        context.stopService(new Intent(context, VkImSyncService.class));
    }

    /**
     * Unlike stopLongPollService, this goes through startService with an action, so the service
     * stays alive and only asks the engine to stop its poll when idle.
     */
    public final void stopLongPollServiceWhenIdle() {
        LOG.debug("#stopLongPollServiceWhenIdle");
        handler.removeCallbacks(stopServiceTask);
        handler.removeCallbacks(stopWhenIdleTask);
        final Context context = VKApplication.appContext;
        final Intent intent = new Intent(context, VkImSyncService.class);
        intent.setAction("ACTION_STOP_WHEN_IDLE");
        context.startService(intent);
    }

    public final void stopLongPollServiceWhenIdleWithDelay(long ms) {
        LOG.debug("#stopLongPollServiceWhenIdleWithDelay - " + ms + "ms");
        handler.removeCallbacks(stopServiceTask);
        handler.removeCallbacks(stopWhenIdleTask);
        // Example: ms = 5000 posts the task to run in five seconds, while 0 or a negative value
        // stops when idle right away. Any start call within those five seconds removes the posted
        // task.
        if (ms <= 0L) {
            stopLongPollServiceWhenIdle();
        } else {
            handler.postDelayed(stopWhenIdleTask, ms);
        }
    }

    private final class StopServiceTask implements Runnable {
        @Override
        public final void run() {
            stopLongPollService();
        }
    }

    private final class StopWhenIdleTask implements Runnable {
        @Override
        public final void run() {
            stopLongPollServiceWhenIdle();
        }
    }

}
