/*
 * On screen unlock, asks ImSyncScheduler to re-check its sync interval. Other actions and a null
 * intent are ignored.
 */
package com.vk.common.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import sova.im.ImSyncScheduler

/**
 * Приемник интентов, отправляемых при разблокировке пользовательского интерфейса
 */
class UserPresentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (Intent.ACTION_USER_PRESENT == intent?.action) {
            ImSyncScheduler.checkSyncInterval()
        }
    }
}
