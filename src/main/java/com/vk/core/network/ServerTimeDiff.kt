/*
 * Keeps the offset between the device clock and server time, stored in default preferences so that
 * it survives restarts. register must run before setServerTime, because it initialises prefs and
 * loads the saved offset; it then listens for time and timezone change broadcasts. Each such
 * broadcast sets synced to true, while setServerTime stores a new offset and clears the flag.
 */
package com.vk.core.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import com.vk.core.preference.Preference

/**
 * Синхронизация серверного времени
 *
 * Опирается на TIME_SET и TIMEZONE_CHANGED интенты.
 * При изменении оных выставляет флаг [synced]
 */
@SuppressLint("StaticFieldLeak")
object ServerTimeDiff {

    private const val prefKey = "im_server_time_diff"
    private val receiver = TimeChangeReceiver()
    private lateinit var prefs: SharedPreferences
    var timeDiff: Long = 0
        private set
    @Volatile var synced = true

    private class TimeChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            ServerTimeDiff.synced = true
        }
    }

    fun register(context: Context) {
        prefs = Preference.getDefault()
        timeDiff = prefs.getLong(prefKey, 0L)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
        context.registerReceiver(receiver, intentFilter)
    }

    fun unregister(context: Context) {
        context.unregisterReceiver(receiver)
    }

    fun setServerTime(serverTime: Long) {
        // Example: a local clock of 10000 and a server time of 9000 give a timeDiff of 1000, so
        // getLocalTime later returns the current clock minus 1000.
        timeDiff = System.currentTimeMillis() - serverTime
        prefs.edit().putLong(prefKey, timeDiff).apply()
        synced = false
    }

    fun getLocalTime(): Long {
        return System.currentTimeMillis() - timeDiff
    }

    fun toServerTime(localTime: Long): Long {
        return localTime + timeDiff
    }


}
