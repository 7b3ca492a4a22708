/*
 * Reacts to headset plug broadcasts by showing or hiding the music suggestion. It first filters
 * out signed-out users, visible blocking screens and a disabled preference switch.
 */
package com.vk.music.headset

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.vk.lifecycle.ActivityTracker
import com.vk.music.headset.notification.NotificationModel
import sova.x.auth.AuthSession

internal class HeadsetPlugReceiver(private val model: NotificationModel) : BroadcastReceiver() {

    /**
     * Reference time for the 3000 ms grace window below.
     */
    private val createdTime: Long = System.currentTimeMillis()

    override fun onReceive(context: Context, intent: Intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.action)) {
            return
        }

        if (!AuthSession.getInstance().isAuthorized) {
            return
        }

        if (HeadsetManager.hasVisibleScreen()) {
            return
        }

        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showMusicSuggestNotification", true)) {
            return
        }

        // With the app in the foreground the popup is not shown here; markShown records the time,
        // so PlaybackTickListener can show it on a tick within the next 10 seconds.
        if (model.isHeadsetConnected && !model.isAudioActive) {
            if (ActivityTracker.isInForeground()) {
                model.markShown()
                return
            }
        }

        if (model.isHeadsetConnected && !model.isAudioActive) {
            // Skip the sticky broadcast delivered right after registration
            if (System.currentTimeMillis() - createdTime > 3000) {
                model.clearShown()
                HeadsetManager.showSuggestion()
                return
            }
        } else if (!model.isHeadsetConnected) {
            model.clearShown()
            HeadsetManager.hideSuggestion()
        }
    }
}
