package com.vk.im.ui.analytics

import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.im.ui.components.common.DialogAction

/** Трекер успешного выполнения действий над диалогом */
object DialogActionTracker {

    /**
     * Non-null only between markStarted and the next success or cancel. The object holds no data;
     * only its presence is checked.
     */
    private var pendingMarker: Any? = null

    /** Отмечает начало действия. */
    fun markStarted() {
        pendingMarker = Any()
    }

    /** Отмечает успешное выполнение действия. */
    fun trackSucceeded(action: DialogAction, fromDialogsList: Boolean) {
        pendingMarker = null
        VkTracker.instance.trackEvent(Event.Builder()
            .name("IM.DIALOG_ACTION.SUCCEED")
            .addParam("action", action)
            .putBoolean("from_dialogs_list", fromDialogsList)
            .build())
    }

    /** Отмечает отмену, если действие было начато и не завершилось. */
    fun trackCanceled() {
        // Cancel is logged at most once per started action, and never after trackSucceeded has
        // cleared the marker.
        if (pendingMarker != null) {
            VkTracker.instance.log("IM.DIALOG_ACTION.CANCELED")
            pendingMarker = null
        }
    }
}
