/*
 * Receives the panel height from PinnedMsgLayout and pinned-message clicks from
 * PinnedMsgController.
 */
package com.vk.im.ui.components.viewcontrollers.pinnedmsg

import com.vk.im.engine.models.messages.PinnedMsg

interface PinnedMsgCallback {
    fun onUnreadCount(count: Int)

    fun onPinnedMsgChanged(msgId: Int, msg: PinnedMsg?)
}
