/*
 * Estimates server time as the local clock minus a difference, timeDiffMs, which is kept in shared
 * preferences across restarts. init loads that difference, starts a sync, and registers
 * TimeChangedReceiver for time, date and zone changes, plus an inexact hourly alarm for
 * TimeSyncRequestedReceiver. sync waits on a connectivity receiver while offline. Otherwise it
 * runs the TimeSource on one background thread through RetryingCallback and MainThreadCallback. A
 * successful fetch stores the new difference on the main thread and drops that receiver.
 */
package com.vk.servertime

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.SystemClock
import android.support.annotation.MainThread

import java.util.concurrent.Executors

import com.vk.servertime.callback.MainThreadCallback
import com.vk.servertime.callback.RetryingCallback

import receivers.ConnectivityCheckerReceiver
import receivers.TimeChangedReceiver
import receivers.TimeSyncRequestedReceiver

object ServerTimeProvider {
    /**
     * Volatile because getServerTime may read it on any thread, while saveTimeDiff writes it on
     * the main thread after a sync. A positive value means the local clock is ahead of the server.
     */
    @Volatile
    private var timeDiffMs: Long = 0
    private var provider: TimeSource? = null
    private var syncIntervalMs: Long = (60 * 60 * 1000).toLong()
    private var retryDelayMs: Long = 1000
    private var retryCount = 3
    private var connectivityReceiver: ConnectivityCheckerReceiver? = null
    private var prefs: SharedPreferences? = null
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Wall clock minus elapsed realtime at the last baseline; refreshElapsed compares against it
     * to detect changes to the wall clock.
     */
    private var elapsedOffsetMs: Long = 0

    @JvmStatic
    fun init(app: Application, source: TimeSource) {
        elapsedOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        provider = source
        timeDiffMs = getPreferences(app).getLong(KEY_TIME_DIFF, 0)
        syncNow(app)

        app.registerReceiver(TimeChangedReceiver(), IntentFilter().apply {
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
        })

        // Periodic resync through TimeSyncRequestedReceiver
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = PendingIntent.getBroadcast(app, 0,
                Intent(app, TimeSyncRequestedReceiver::class.java), 0)
        // Clears any alarm for the same intent before setting it again.
        alarmManager.cancel(intent)
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + syncIntervalMs,
                syncIntervalMs, intent)
    }

    @JvmStatic
    fun getServerTime() = System.currentTimeMillis() - timeDiffMs

    @JvmStatic
    fun sync(context: Context, @MainThread callback: TimeSource.Callback) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting) {
            // Wait for connectivity before syncing
            if (connectivityReceiver == null) {
                connectivityReceiver = ConnectivityCheckerReceiver()
                context.applicationContext.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }

            return
        }

        val internalCallback = MainThreadCallback(object : TimeSource.Callback {
            override fun onSuccess(time: Long) {
                saveTimeDiff(context, time)
                stop(context)
                callback.onSuccess(time)
            }

            override fun onError() {
                callback.onError()
            }
        })
        // Retries go back to the provider as it is at this moment, each with the retryCount
        // budget.
        val internalCallback1 = RetryingCallback(provider, retryCount, internalCallback)
        executor.submit(Runnable {
            val source = provider
            source?.fetchTime(internalCallback1)
        })
    }

    fun saveTimeDiff(context: Context, serverTime: Long) {
        timeDiffMs = System.currentTimeMillis() - serverTime
        elapsedOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        getPreferences(context).edit().putLong(KEY_TIME_DIFF, timeDiffMs).apply()
    }

    @JvmStatic
    internal fun getRetryCount(): Int = retryCount

    @JvmStatic
    internal fun getRetryDelayMs(): Long = retryDelayMs

    private fun getPreferences(app: Context): SharedPreferences {
        return prefs ?: app.getSharedPreferences("ServerTimeProvider_LIB_TIME_CONFIG", Context.MODE_PRIVATE).also { prefs = it }
    }


    private fun stop(context: Context) {
        try {
            if (connectivityReceiver != null)
                context.applicationContext.unregisterReceiver(connectivityReceiver)
        } catch (ignored: Exception) {
        }

        connectivityReceiver = null
    }

    @JvmStatic
    fun syncNow(context: Context) {
        sync(context, object : TimeSource.Callback {
            override fun onSuccess(serverTime: Long) {}

            override fun onError() {}
        })
    }

    fun refreshElapsed() {
        val currentDiff = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // Example: the offset was 5000 and the wall clock is set 2000 ms ahead, so the new offset
        // is 7000 and timeDiffMs grows by 2000, which leaves getServerTime unchanged.
        timeDiffMs += currentDiff - elapsedOffsetMs
        elapsedOffsetMs = currentDiff
    }

    private const val KEY_TIME_DIFF = "ServerTimeProvider_KEY_TIME_DIFF"
}
