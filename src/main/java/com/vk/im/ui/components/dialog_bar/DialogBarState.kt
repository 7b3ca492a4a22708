/*
 * Holds one DialogBarComponent session: the bound dialog id, loading flags, loaded dialogs and the
 * last error. The bar is the bound dialog's banner, or null when that dialog is absent.
 */
package com.vk.im.ui.components.dialog_bar

import android.support.annotation.UiThread
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.dialogs.ConversationBar
import com.vk.im.engine.models.dialogs.Dialog

@UiThread
class DialogBarState {
    var isReloadRequired: Boolean = false
    var dialogId: Int = 0

    var isLoading: Boolean = false
    var isUpdating: Boolean = false

    var dialogs: EntityIntMap<Dialog> = EntityIntMap()
    var error: Throwable? = null

    fun getConversationBar(): ConversationBar? {
        return dialogs.getValue(dialogId)?.banner
    }
}
