/*
 * Holds the mutable UI state of the pinned message component: the current dialog id, the loaded
 * dialogs and profiles, and the loading, request and error flags.
 */
package com.vk.im.ui.components.dialog_pinned_msg

import android.support.annotation.UiThread
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.PinnedMsg

/**
 * Состояние компонента
 */
@UiThread
internal class PinnedMsgViewState {
    var inited: Boolean = false
        set(value) {
            field = true
        }
    var dialogId = 0
    var pinnedVisible = false
    /** Показываем сообщение о загрузке.  */
    var loadingAll = false

    var dialogs = EntityIntMap<Dialog>()
    var state = ProfilesInfo()

    /** Ошибка загрузки.  */
    var error: Throwable? = null

    var pinnedRequested = false
    /** Ошибка уже показана.  */
    var errorShown = false


    /**
     * All three getters read through dialogs.getValue(dialogId), so changing dialogId or replacing
     * dialogs changes what they return.
     */
    fun getDialog(): Dialog? = dialogs.getValue(dialogId)

    fun getPinnedMsg(): PinnedMsg? = dialogs.getValue(dialogId)?.pinnedMsg

    /**
     * False both when the dialog lookup gives null and when the dialog has no pinned message.
     */
    fun hasPinnedMsg(): Boolean = dialogs.getValue(dialogId)?.pinnedMsg != null

}
