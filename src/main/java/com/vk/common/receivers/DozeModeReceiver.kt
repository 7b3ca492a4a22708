/*
 * Tracks device idle (doze) transitions: each change is saved through AppPreferences. On leaving
 * doze it also calls ImSyncScheduler.onAppStop.
 */
package com.vk.common.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.vk.core.util.AppPreferences
import com.vk.core.util.DeviceStatus
import sova.im.ImSyncScheduler

/**
 * The private constructor means instances come only from registerDozeReceiver.
 */
class DozeModeReceiver private constructor() : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if ("android.os.action.DEVICE_IDLE_MODE_CHANGED" == intent?.action) {
            val powerManager = DeviceStatus(context)
            // Reads the current idle state rather than trusting the broadcast alone.
            if (powerManager.isDeviceIdleMode2) {
                // start doze mode
                AppPreferences.saveDozeModeTimestamp(true)
            } else {
                // end doze mode
                AppPreferences.saveDozeModeTimestamp(false)
                ImSyncScheduler.onAppStop()
            }
        }
    }

    companion object {
        @JvmStatic
        fun registerDozeReceiver(context: Context): BroadcastReceiver {
            val receiver = DozeModeReceiver()
            val filter = IntentFilter("android.os.action.DEVICE_IDLE_MODE_CHANGED")
            context.registerReceiver(receiver, filter)
            // Returned so the caller can later unregister it.
            return receiver
        }
    }
}
