/*
 * A long-poll handler that applies push settings for one or more dialogs. onEvent writes each
 * dialog's settings to storage. collectChanges then tells the sink which dialog ids changed, one
 * call per entry. Both walk the same SparseArray, so the set of stored dialogs and the set of
 * reported dialogs match.
 */
package com.vk.im.engine.internal.longpoll.actions

import android.util.SparseArray
import com.vk.core.extensions.sparseArrayOf
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.conversations.PushSettings

internal class DialogPushSettingsAction(private val engine: EngineApi,
                                   private val pushSettings: SparseArray<PushSettings>) : LongPollEventHandler() {
    /**
     * Wraps a single dialog's settings in a one-entry SparseArray, so both methods share one loop.
     */
    constructor(engine: EngineApi, dialogId: Int, pushSettings: PushSettings)
            : this(engine, sparseArrayOf(dialogId, pushSettings))

    override fun onEvent(info: LongPollInfo) {
        // All dialogs are written inside one storage transaction rather than one transaction per
        // entry.
        engine.storage.runInTransaction(Query {
            // With an empty array the range is 0..-1, so the loop body never runs.
            for (i in 0..pushSettings.size() - 1) {
                val dialogId = pushSettings.keyAt(i)
                val settings = pushSettings.valueAt(i)

                it.dialogsDelegate.entryDelegate.setPushSettings(dialogId, settings)
            }
        })
    }

    override fun collectChanges(sink: LongPollSink) {
        for (i in 0..pushSettings.size() - 1) {
            val dialogId = pushSettings.keyAt(i)
            sink.pushSettingsChanged(dialogId)
        }
    }
}
