/*
 * Sends one stat event per popup action, with the action name as key1.
 */
package com.vk.music.headset.notification

import sova.x.live.base.StatEvent

object PopupAnalytics {

    fun logAction(action: String) {
        StatEvent("headphones_popup_action").setKey1(action).send()
    }
}
