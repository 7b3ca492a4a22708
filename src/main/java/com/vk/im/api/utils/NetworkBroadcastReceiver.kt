/*
 * Acts as one app-wide receiver for system connectivity broadcasts and wakes waiting threads when
 * the network state changes. register must run first: it stores the application context and a
 * DeviceStatus, which isConnected, isDeviceReady and getDeviceFlag read, and these calls throw
 * while those fields are still unset. Threads wait on the monitor of an object passed to
 * addWatcher. notifyWatchers calls notifyAll on each such object on every connectivity broadcast,
 * and also when register finds a connection. waitForConnectivity polls instead of waiting on a
 * monitor.
 */
package com.vk.im.api.utils

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.vk.core.util.DeviceStatus
import java.util.Collections
import java.util.WeakHashMap

@SuppressLint("StaticFieldLeak")
object NetworkBroadcastReceiver : BroadcastReceiver() {
    @Volatile
    private var registered = false

    /**
     * Holds the last known no-connectivity state, set by register and by each broadcast. It is
     * volatile because waitForConnectivity reads it without taking the lock.
     */
    @Volatile
    private var noConnectivity = false

    private val LOCK = Any()

    /**
     * Watchers are held weakly, so one that becomes unreachable drops out without being removed.
     * The set is not thread-safe and is only touched while holding LOCK.
     */
    private val WATCHERS = Collections.newSetFromMap<Any>(WeakHashMap())

    private lateinit var appContext: Context
    private lateinit var deviceState: DeviceStatus

    @JvmField
    val CONNECTIVITY_FILTER = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

    @JvmStatic
    fun register(context: Context) {
        synchronized(LOCK) {
            if (!registered) {
                // Storing the application context means the singleton never holds on to an
                // Activity.
                appContext = context.applicationContext
                deviceState = DeviceStatus(context)

                appContext.registerReceiver(this, CONNECTIVITY_FILTER)
                registered = true
                noConnectivity = !isConnected()

                // Wakes watchers at once when already connected; otherwise they would wait for the
                // next broadcast.
                if (isConnected()) {
                    notifyWatchers()
                }
            }
        }
    }

    @JvmStatic
    fun unregister() {
        synchronized(LOCK) {
            if (registered) {
                // appContext and deviceState stay set, so isConnected keeps working after
                // unregister.
                appContext.unregisterReceiver(this)
                registered = false
            }
        }
    }

    @JvmStatic
    fun addWatcher(watcher: Any) {
        synchronized(LOCK) {
            WATCHERS.add(watcher)
        }
    }

    // Returns true if there is still no connection after polling for up to 500 ms.
    @JvmStatic
    fun waitForConnectivity(): Boolean {
        val start = System.currentTimeMillis()
        var waiting = true

        // Checks about every 50 ms, roughly ten times, before giving up. An interrupt ends the
        // wait and keeps the thread's interrupt status set.
        while (System.currentTimeMillis() - start < 500) {
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }

            // While registered, a last broadcast that reported no connectivity keeps the wait
            // going even if isConnected returns true.
            waiting = if (registered) {
                noConnectivity || !isConnected()
            } else {
                !isConnected()
            }

            if (!waiting) {
                break
            }
        }

        return waiting
    }

    @JvmStatic
    fun isConnected(): Boolean {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        connectivityManager?.activeNetworkInfo?.let {
            return it.isConnected
        }

        return false
    }

    @JvmStatic
    fun isDeviceReady(): Boolean {
        return deviceState.isConnectionFast
    }

    @JvmStatic
    fun getDeviceFlag(): Boolean? {
        return deviceState.isStrongSignal()
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null && CONNECTIVITY_FILTER.hasAction(intent.action)) {
            // A missing extra counts as connected.
            noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)

            notifyWatchers()
        }
    }

    @JvmStatic
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    private fun notifyWatchers() {
        synchronized(LOCK) {
            for (watcher in WATCHERS) {
                // LOCK is always taken before each watcher's own monitor, and notifyAll needs the
                // caller to hold that monitor.
                synchronized(watcher) {
                    (watcher as java.lang.Object).notifyAll()
                }
            }
        }
    }
}
