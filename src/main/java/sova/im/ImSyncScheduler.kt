/*
 * Decides when the instant-messaging long-poll service runs, based on login state, screen and idle
 * status, and timestamps kept in PrefsStore. Each entry point returns at once for an unauthorized
 * session. Otherwise it starts the service through ImSyncManager, often together with a delayed
 * stop once the service is idle.
 */
package sova.im

import android.annotation.SuppressLint
import com.vk.core.util.DeviceStatus
import sova.x.PrefsStore
import sova.x.VKApplication
import sova.x.auth.AuthSession
import sova.sync.im.ImSyncManager
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object ImSyncScheduler {

    private val syncManager = ImSyncManager.getInstance()
    private val prefs = PrefsStore(VKApplication.appContext)
    private val networkStatus = DeviceStatus(VKApplication.appContext)

    /**
     * Delays passed to stopLongPollServiceWhenIdleWithDelay: 1 minute is 60000 ms and 3 minutes is
     * 180000 ms.
     */
    private val shortDelay = TimeUnit.MINUTES.toMillis(1)
    private val longDelay = TimeUnit.MINUTES.toMillis(3)

    @JvmStatic
    fun syncNow() {
        if (!AuthSession.current().isAuthorized()) {
            return
        }
        syncManager.startLongPollService()
    }

    @JvmStatic
    fun syncNowForced() {
        if (!AuthSession.current().isAuthorized()) {
            return
        }
        syncManager.startLongPollService()
    }

    @JvmStatic
    fun scheduleSync() {
        if (!AuthSession.current().isAuthorized()) {
            return
        }
        syncManager.stopLongPollServiceWhenIdleWithDelay(longDelay)
    }

    /**
     * Does nothing while the service is running, otherwise the first match wins. Outside idle
     * mode, a launch within 5 minutes or the screen being on gives a start with a shortDelay stop.
     * Outside idle mode, isDeviceIdle or a launch within 30 minutes gives a single run. Otherwise
     * a single run happens only if the last background sync was 2 or more hours ago, the only tier
     * reachable in idle mode. Example: screen off, launched 10 minutes ago, not in idle mode gives
     * the single run.
     */
    @JvmStatic
    fun syncIfStale() {
        if (!AuthSession.current().isAuthorized()) {
            return
        }
        if (ImSyncManager.isRunning()) {
            return
        }

        // приложение запускалось недавно или экран включен
        if (!networkStatus.isDeviceIdleMode2 &&
                (System.currentTimeMillis() - prefs.latestAppLaunchTime <= TimeUnit.MINUTES.toMillis(5) || networkStatus.isScreenOn2)) {
            syncManager.startLongPollService()
            syncManager.stopLongPollServiceWhenIdleWithDelay(shortDelay)
            return
        }

        if (!networkStatus.isDeviceIdleMode2 &&
                (networkStatus.isDeviceIdle || System.currentTimeMillis() - prefs.latestAppLaunchTime <= TimeUnit.MINUTES.toMillis(30))) {
            syncManager.startLongPollServiceOnce()
            return
        }

        if (System.currentTimeMillis() - prefs.latestImBgSyncTime >= TimeUnit.HOURS.toMillis(2)) {
            syncManager.startLongPollServiceOnce()
        }
    }

    /**
     * Starts a short sync only when an FCM message arrived after the last recorded presence, then
     * records now as the presence time. The comparison must come before this overwrite, so a
     * repeated call without a newer message starts nothing.
     */
    @JvmStatic
    fun checkSyncInterval() {
        if (!AuthSession.current().isAuthorized()) {
            return
        }
        if (prefs.latestFcmMsgReceiveTime > prefs.latestUserPresent) {
            syncManager.startLongPollService()
            syncManager.stopLongPollServiceWhenIdleWithDelay(shortDelay)
        }
        prefs.latestUserPresent = System.currentTimeMillis()
    }

    /**
     * Start and stop share the same check, so each of them also refreshes latestUserPresent.
     */
    @JvmStatic
    fun onAppStart() {
        checkSyncInterval()
    }

    @JvmStatic
    fun onAppStop() {
        checkSyncInterval()
    }

}
