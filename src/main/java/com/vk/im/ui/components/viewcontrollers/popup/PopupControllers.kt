/*
 * Creates six popup controllers from one context and tears them all down together. release()
 * closes each controller through its own method, because the controllers do not share one
 * dismissal name (dismissAll, hideAll, dismiss).
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.content.Context
import android.support.annotation.UiThread

/**
 * All popup controllers created here share one [DelayedActionHandler].
 */
@UiThread
class PopupControllers(context: Context) {
    /**
     * Declared before the controllers because each property initializer below passes it in.
     */
    private val sharedHelper = DelayedActionHandler()
    val dialogPopup = ChatPopupManager(context, sharedHelper)
    val photoPopup = PinnedMessagePopups(context, sharedHelper)
    val linkPopup = ConversationBarPopups(context, sharedHelper)
    val videoPopup = InvalidateLinkPopup(context, sharedHelper)
    val docPopup = MsgActionPopups(context, sharedHelper)
    val audioPopup = TextActionPopups(context, sharedHelper)

    fun release() {
        dialogPopup.dismissAll()
        photoPopup.hideAll()
        linkPopup.dismissAll()
        videoPopup.dismiss()
        docPopup.dismissAll()
        audioPopup.hideAll()
    }
}

/**
 * The views hold the popup controllers under this name.
 */
typealias PopupVc = PopupControllers
