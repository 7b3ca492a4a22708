/*
 * Maps the accept and decline broadcast actions to call actions: accept shows the call UI before
 * accepting the incoming call, decline declines or hangs up, and any other or null action is
 * ignored.
 */
package com.vk.voip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VoipActionsReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Senders use these getters so their intents match onReceive.
         */
        @JvmStatic
        val actionAccept: String
            get() = ACTION_ACCEPT

        @JvmStatic
        val actionDecline: String
            get() = ACTION_DECLINE

        private val ACTION_ACCEPT = "com.vk.voip.action.ACCEPT"
        private val ACTION_DECLINE = "com.vk.voip.action.DECLINE"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (ACTION_ACCEPT == action) {
            VoipViewModel.showCallUIOnScreen(context)
            VoipViewModel.acceptIncoming()
            return
        }
        if (ACTION_DECLINE == action) {
            VoipViewModel.declineOrHang()
        }
    }
}
