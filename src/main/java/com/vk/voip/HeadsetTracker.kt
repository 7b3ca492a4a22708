/*
 * Reports wired headset plugs: after register(), each ACTION_HEADSET_PLUG broadcast reaches one
 * shared receiver, which posts a HeadsetEvent to the event bus. Listeners then call
 * isHeadsetConnected(), which reads the current state from a DeviceStatus.
 */
package com.vk.voip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.vk.core.util.AppContextHolder
import com.vk.core.util.DeviceStatus
import com.vk.rxbinding.EventBus

object HeadsetTracker {
    class HeadsetEvent

    private val headsetMonitor = DeviceStatus(AppContextHolder.appContext)
    private val receiver = HeadsetActionReceiver()
    /**
     * Guards both register and unregister, so repeated calls add no second registration and never
     * unregister a receiver that is not registered.
     */
    private var registered = false

    @JvmStatic
    fun isHeadsetConnected(): Boolean {
        return headsetMonitor.isHeadsetConnected
    }

    @JvmStatic
    fun register() {
        if (!registered) {
            AppContextHolder.appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
            registered = true
        }
    }

    @JvmStatic
    fun unregister() {
        if (registered) {
            AppContextHolder.appContext.unregisterReceiver(receiver)
            registered = false
        }
    }

    // Forwards every headset plug change to the event bus
    class HeadsetActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            EventBus.instance.post(HeadsetEvent())
        }
    }
}
