package com.vk.common.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import sova.im.ImSyncScheduler

/**
 * Follows the screen: turning it on catches up with messages, turning it off lets the long poll
 * stop once idle. Instances are created only through register.
 */
class ScreenOnOffReceiver private constructor() : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SCREEN_ON -> ImSyncScheduler.syncIfStale()
            Intent.ACTION_SCREEN_OFF -> ImSyncScheduler.scheduleSync()
        }
    }

    companion object {
        @JvmStatic
        fun register(context: Context): BroadcastReceiver {
            val receiver = ScreenOnOffReceiver()
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            context.registerReceiver(receiver, filter)
            return receiver
        }
    }
}
