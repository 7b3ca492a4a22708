/*
 * Started service that creates and starts the five online daemons on its first start command. On
 * destroy it stops each daemon and drops the reference. The started flag turns further start
 * commands into no-ops. START_NOT_STICKY means the system does not recreate the service after
 * killing it.
 */
package sova.sync.online;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class VkOnlineService extends Service {

    private boolean started;
    private MarkUserOnlineDaemon markOnlineDaemon;
    private StatsDispatchDaemon statsDaemon;
    private BenchmarkDaemon benchmarkDaemon;
    private AwayTokenDaemon awayTokenDaemon;
    private PingUrlDaemon pingUrlDaemon;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every new service instance begins with no daemons.
        started = false;
        markOnlineDaemon = null;
        statsDaemon = null;
        benchmarkDaemon = null;
        awayTokenDaemon = null;
        pingUrlDaemon = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each OnlineManager.start call delivers a start command, and only the first one creates
        // the daemons.
        if (!started) {
            markOnlineDaemon = new MarkUserOnlineDaemon();
            markOnlineDaemon.start();

            statsDaemon = new StatsDispatchDaemon();
            statsDaemon.start();

            benchmarkDaemon = new BenchmarkDaemon();
            benchmarkDaemon.start();

            awayTokenDaemon = new AwayTokenDaemon();
            awayTokenDaemon.start();

            pingUrlDaemon = new PingUrlDaemon();
            pingUrlDaemon.start();

            started = true;
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Returns early when no start command ever arrived, because every daemon field is still
        // null.
        if (!started) return;

        // Stopping this daemon first may send markOffline before the other daemons shut down.
        markOnlineDaemon.stop();
        markOnlineDaemon = null;

        statsDaemon.stop();
        statsDaemon = null;

        benchmarkDaemon.stop();
        benchmarkDaemon = null;

        awayTokenDaemon.stop();
        awayTokenDaemon = null;

        pingUrlDaemon.stop();
        pingUrlDaemon = null;

        started = false;
    }

}
