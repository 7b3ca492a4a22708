/*
 * A long-poll handler that stores the server's unread-dialog counter in key-value storage when its
 * event is handled.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.commands.dialogs.DialogsCounterGetCmd

internal class DialogCounterAction(private val engine: EngineApi,
                                   private val unreadCount: Int) : LongPollEventHandler() {
    /**
     * putInt overwrites the stored value, so the counter from the last event handled is the one
     * that stays.
     */
    override fun onEvent(info: LongPollInfo) {
        // The number of dialogs with unread messages, read by DialogsCounterGetCmd.
        engine.storage.keyValueDelegate.putInt(DialogsCounterGetCmd.KEY, unreadCount)
    }
}
