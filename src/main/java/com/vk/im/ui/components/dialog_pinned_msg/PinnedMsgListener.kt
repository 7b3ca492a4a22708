/*
 * Callbacks through which DialogPinnedMsgComponent reports load start and results, busy-state
 * changes, pinned-message changes and clicks to its owner.
 */
package com.vk.im.ui.components.dialog_pinned_msg

import com.vk.im.engine.models.messages.PinnedMsg

interface PinnedMsgListener {
    fun onLoadStarted()

    fun onPinnedMsgLoaded(pinnedMsg: PinnedMsg?, isPinnedMsgVisible: Boolean)

    fun onProgressChanged(isBusy: Boolean)

    fun onPinnedMsgChanged(changed: Boolean, oldPinnedMsg: PinnedMsg?, oldVisibility: Boolean, newPinnedMsg: PinnedMsg?, newVisibility: Boolean)

    fun onPinnedMsgClicked(dialogId: Int, pinnedMsg: PinnedMsg)
}
