/*
 * Handles the broadcast sent when a push notification is removed and, if it carries a stat key,
 * records a "push_stat" event with action "clear". onReceive passes the intent to sendClearStat,
 * which reads the push type and stat extras and forwards them to sendStat. sendStat adds the
 * current user id, timestamp, network type and a fixed version tag, then sends the event.
 */
package com.vk.pushes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import sova.x.TimeUtils
import sova.x.auth.AuthSession
import sova.x.data.StatsTracker
import sova.app.utils.ActivityUtils

class NotificationDeleteReceiver : BroadcastReceiver() {
    companion object {
        @JvmField
        val instance = ClearStatSender()
    }

    class ClearStatSender {
        companion object {
            // Reports that a push notification was dismissed by the user
            @JvmStatic
            fun sendClearStat(instance: ClearStatSender, intent: Intent) =
                    sendStat("clear", intent.getStringExtra("push_type_key"), intent.getStringExtra("stat_key"))

            /** The push_stat event of an action on a push notification ("clear", "open"). */
            fun sendStat(action: String, type: String?, stat: String?) {
                // Missing extras arrive here as a null type or stat and are put unchanged.
                StatsTracker.event("push_stat")
                        .put("action", action)
                        .put("type", type)
                        .put("to_id", AuthSession.current().getUserId())
                        .put("stat", stat)
                        .put("ts", TimeUtils.now())
                        .put("network_type", ActivityUtils.networkType())
                        .put("stat_version", "v2")
                        .send()
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        // Without "stat_key" nothing is sent.
        if (intent.hasExtra("stat_key")) {
            ClearStatSender.sendClearStat(instance, intent)
        }
    }
}
