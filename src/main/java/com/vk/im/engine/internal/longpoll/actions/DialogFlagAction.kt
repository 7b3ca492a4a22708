/*
 * Clears the given flags on one dialog in storage through DialogUpdate and reports the change.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.merge.dialogs.DialogUpdate

internal class DialogFlagAction(
    private val engine: EngineApi,
    private val dialogId: Int,
    private val flags: Int
) : LongPollEventHandler() {

    private var merged = false

    override fun onEvent(info: LongPollInfo) {
        merged = DialogUpdate(
            dialogId,
            removedFlags = flags
        ).merge(engine)
    }

    /**
     * The dialog id is reported only when the merge returned true, but the removed flags go to the
     * sink either way.
     */
    override fun collectChanges(sink: LongPollSink) {
        if (merged) sink.addDialogId(dialogId)
        sink.removeFlags(dialogId, flags)
    }
}
