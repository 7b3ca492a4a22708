/*
 * Calls a callback whenever a broadcast matching ReceiverFilters.create() arrives, between
 * register and unregister on the given Context; calling unregister without a prior register makes
 * Android throw IllegalArgumentException.
 */
package com.vk.im.ui.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.annotation.UiThread

@UiThread
class BroadcastRegistrar(private val context: Context,
                         private val callback: () -> Unit) {
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = callback()
    }

    fun register() {
        context.registerReceiver(receiver, ReceiverFilters.create())
    }

    fun unregister() = context.unregisterReceiver(receiver)
}
