/*
 * Mutable UI-thread holder for the chat settings screen, keeping the loaded dialog, its members
 * and profiles, the last error, and the progress flags.
 */
package com.vk.im.ui.components.chat_settings

import android.support.annotation.UiThread
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogMembersList

/**
 * Состояние вью: хранит информацию об ошибке, загрузке, актуальности данных
 */
@UiThread
class ChatSettingsViewState {

    /**
     * isLoaded, isNotificationsChanged and isLeaving can be written only through the mark methods
     * below; the other fields are plain public vars.
     */
    var isLoaded = false
        private set
    var contentVersion: Int = 0

    var dialog = Dialog()
    var members = DialogMembersList()
    var membersInfo = ProfilesInfo()
    /**
     * Starts as a fresh Throwable, so error is never null even before any failure is stored.
     */
    var error: Throwable = Throwable()
    var isMembersLoaded: Boolean = false

    var isNotificationsChanged = false
        private set
    var isLeaving = false
        private set
    var isAvatarLoading: Boolean = false

    fun markLoaded(isLoaded: Boolean) {
        this.isLoaded = isLoaded
    }

    fun markNotificationsChanged(isNotificationsChanged: Boolean) {
        this.isNotificationsChanged = isNotificationsChanged
    }

    fun markLeaving(isLeaving: Boolean) {
        this.isLeaving = isLeaving
    }
}
