package com.vk.im.ui.analytics

import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.im.ui.components.common.MsgAction

/** Трекер успешного выполнения действий над сообщением */
object MsgActionTracker {

    /**
     * Non-null only between markStarted and the next success or cancel. Only its presence matters.
     */
    private var pendingMarker: Any? = null

    /** Отмечает начало действия. */
    fun markStarted() {
        pendingMarker = Any()
    }

    /** Отмечает успешное выполнение действия. */
    fun trackSucceeded(action: MsgAction, fromPopup: Boolean) {
        pendingMarker = null
        VkTracker.instance.trackEvent(Event.Builder()
            .name("IM.MSG_ACTION.SUCCEED")
            .addParam("action", action)
            .putBoolean("from_popup", fromPopup)
            .build())
    }

    /** Отмечает отмену, если действие было начато и не завершилось. */
    fun trackCanceled() {
        // At most one cancel event per started action, and none once trackSucceeded has run.
        if (pendingMarker != null) {
            VkTracker.instance.log("IM.MSG_ACTION.CANCELED")
            pendingMarker = null
        }
    }
}
