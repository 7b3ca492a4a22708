/*
 * Started service that turns action intents into calls on the messaging engine. Before each start
 * or stop it checks whether the long poll is running, so repeated requests are only logged. It
 * keeps no state of its own, and every branch reads the engine from ImManager. Destroying the
 * service stops the long poll.
 */
package sova.sync.im;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;

import sova.im.ImManager;

public class VkImSyncService extends Service {

    private static final Logger LOG = LogManager.getLogger("ImEngine");

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent or one without an action skips the switch and does nothing.
        final String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case "ACTION_START":
                    final ImEngine engine1 = ImManager.getEngine();
                    if (engine1.isLongPollRunning()) {
                        LOG.verbose("#ignoring startLongPoll request because already started");
                    } else {
                        engine1.startLongPollAsync();
                    }
                    break;
                case "ACTION_START_ONCE":
                    final ImEngine engine2 = ImManager.getEngine();
                    if (engine2.isLongPollRunning()) {
                        LOG.verbose("#ignoring startLongPollOnce request because already started");
                    } else {
                        // Starting and then requesting stop-when-idle gives a one-shot sync: the
                        // engine runs the poll until it is idle.
                        engine2.startLongPollAsync();
                        engine2.stopLongPollWhenIdle();
                    }
                    break;
                case "ACTION_STOP_WHEN":
                    stopLongPoll();
                    break;
                case "ACTION_STOP_WHEN_IDLE":
                    final ImEngine engine3 = ImManager.getEngine();
                    if (!engine3.isLongPollRunning()) {
                        LOG.verbose("#ignoring stopImSyncWhenIdle request because already stopped");
                    } else {
                        engine3.stopLongPollWhenIdle();
                    }
                    break;
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the long poll whenever the service goes away, for example after
        // ImSyncManager.stopLongPollService.
        stopLongPoll();
    }

    private static void stopLongPoll() {
        final ImEngine engine = ImManager.getEngine();
        if (!engine.isLongPollRunning()) {
            LOG.verbose("#ignoring stopLongPoll request because already stopped");
        } else {
            engine.stopLongPollAsync();
        }
    }

}
