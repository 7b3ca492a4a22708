/*
 * Puts messages that were just sent into the visible message list. execute captures the current
 * history and wraps buildHistory in a Single that runs on ImExecutors.scheduler and is observed on
 * the Android main thread. subscribeUiTask routes the pair to onResult. onResult copies the new
 * history into the component state, installs the entry list, resets the read weight, notifies
 * listeners and records the messages with SyncStateTracker.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.core.util.RxUtils
import com.vk.im.engine.CacheLifetimeHelper
import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.metrics.SyncStateTracker
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgHistory
import com.vk.im.engine.utils.MessageHistoryMerger
import com.vk.im.engine.utils.collection.emptyIntSet
import com.vk.im.ui.components.msg_list.MsgListComponent
import com.vk.im.ui.components.msg_list.StateHistory
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList
import com.vk.im.ui.utils.ui_queue_task.LightTask
import com.vk.im.ui.utils.ui_queue_task.subscribeUiTask
import io.reactivex.android.schedulers.AndroidSchedulers

internal class TaskAddMsgFromSendEvent(private val component: MsgListComponent, private val msgs: List<Msg>) : LightTask<Any>() {

    companion object {
        // Starts a new history from the sent messages when the old one has newer messages, else merges them into it
        private fun buildHistory(task: TaskAddMsgFromSendEvent, oldHistory: MsgHistory): Pair<MsgHistory, EntryList> {
            val hasMoreAfter: Boolean

            // This mirrors oldHistory.hasHistoryAfter, so the partial history reports more messages
            // only when the old one did.
            if (oldHistory.hasHistoryAfter) {
                hasMoreAfter = true
            } else {
                hasMoreAfter = false
            }

            // Uses the engine-wide cache lifetime, unlike MsgListLoadInitCmd, which reads the
            // session one.
            val cacheLifetime = CacheLifetimeHelper.getEngineCacheLifetime(task.component.imEngine)
            val partialHistory = MsgHistory(task.msgs, emptyIntSet(), hasMoreAfter, hasMoreAfter, false, false)

            val newHistory: MsgHistory
            val entries: EntryList

            if (oldHistory.hasHistoryAfter) {
                // Here the old history is dropped rather than merged, so the list now holds only
                // the sent messages.
                newHistory = partialHistory
                // Both branches pass -1 as the read weight, matching the reset in onResult.
                entries = EntryList(newHistory, -1, cacheLifetime)
            } else {
                newHistory = MessageHistoryMerger.merge(oldHistory, partialHistory)
                entries = EntryList(newHistory, -1, cacheLifetime)
            }

            return newHistory to entries
        }
    }

    override fun onResult(result: Any) {
        // The cast holds because the single always emits the pair built by buildHistory.
        result as Pair<MsgHistory, EntryList>

        val history: StateHistory = component.stateHistory

        val newHistory = result.first
        val entries = result.second

        // copyFrom updates the existing msgList object in place, so holders of that reference see
        // the new contents.
        history.msgList.copyFrom(newHistory)
        history.entryState = entries
        history.readWeight = -1

        // Listeners are told only after history, entries and read weight are all updated.
        component.notifyStateChanged(this, true)

        SyncStateTracker.trackMsgs(msgs, null, component.imEngine.currentConfig.eventTracker)
    }

    override fun execute() {
        // This same object is read by buildHistory on the executor thread and later overwritten by
        // copyFrom in onResult on the main thread.
        val visibleHistory = component.stateHistory.msgList

        RxUtils.toSingle({ TaskAddMsgFromSendEvent.buildHistory(this, visibleHistory) })
                .subscribeOn(ImExecutors.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeUiTask(this)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("TaskAddMsgFromSendEvent")
        sb.append("(msgs=").append(msgs)
        sb.append(")")
        return sb.toString()
    }
}
