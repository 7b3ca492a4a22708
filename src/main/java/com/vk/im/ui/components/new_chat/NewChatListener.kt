/*
 * Callback for taps on a participant row, carrying that user's id.
 */
package com.vk.im.ui.components.new_chat

interface NewChatListener {
    fun onUserClick(userId: Int)
}
