/*
 * Value event that pairs a dialog id with nullable PushSettings and overrides only toString,
 * leaving generated equality intact.
 */
package com.vk.im.engine.models.attachments

import com.vk.im.engine.models.conversations.PushSettings

data class DialogPushSettingsChangeLpEvent(val dialogId: Int, val pushSettings: PushSettings?) : LpEvent {
    /**
     * The label prints the property as pushSetting, in the singular, so log text differs from the
     * property name.
     */
    override fun toString(): String {
        return "DialogPushSettingsChangeLpEvent(dialogId=$dialogId, pushSetting=$pushSettings)"
    }
}
