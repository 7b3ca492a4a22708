/*
 * On each ActivityTracker tick with an activity present, shows the deferred suggestion if the
 * receiver marked it within the last 10 seconds and nothing is playing. The mark is cleared first,
 * so a single mark yields at most one popup.
 */
package com.vk.music.headset

import com.vk.lifecycle.ActivityTracker
import com.vk.music.headset.notification.NotificationModel

internal class PlaybackTickListener(private val model: NotificationModel) : ActivityTracker.TickListener {

    override fun onTick(timeMs: Long) {
        ActivityTracker.currentActivity()?.let {
            if (model.wasShownRecently()) {
                model.clearShown()
                if (!model.isAudioActive) {
                    HeadsetManager.showSuggestion()
                }
            }
        }
    }

    override fun onTickEnd(timeMs: Long) {
    }
}
