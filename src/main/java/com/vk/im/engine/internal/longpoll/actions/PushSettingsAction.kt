/*
 * Writes PushSettings(true, 0) to dialog storage on each event. It asks the sink for a full reload
 * by setting reloadAll instead of naming dialogs.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.models.conversations.PushSettings

internal class PushSettingsAction(private val engine: EngineApi) : LongPollEventHandler() {

    override fun onEvent(info: LongPollInfo) {
        val pushSettings = PushSettings(true, 0)
        engine.storage.dialogsDelegate.entryDelegate.setPushSettings(pushSettings)
    }

    override fun collectChanges(sink: LongPollSink) {
        sink.reloadAll = true
    }
}
