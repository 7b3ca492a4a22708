/*
 * Loads more message history for the open dialog from cache, starting at sinceWeight in the given
 * direction. execute marks the state as loading and runs MsgListLoadHistoryFromCacheCmd on
 * ImExecutors.scheduler with the current list and read weight. onResult installs the returned
 * dialog entry, history, entries and members, then notifies listeners with the scroll anchor taken
 * before the swap. onFinish disposes the subscription and onError reports failures.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.internal.causation.CausationUtils as ThrowableUtils
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.ui.components.msg_list.MsgListComponent
import com.vk.im.ui.components.msg_list.StateHistory
import com.vk.im.ui.components.msg_list.models.HistoryFromCacheModel
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.utils.ui_queue_task.LightTask
import com.vk.im.ui.utils.ui_queue_task.subscribeUiTask
import io.reactivex.disposables.Disposable

internal class TaskLoadHistoryViaCache(private val component: MsgListComponent,
                                       private val sinceWeight: Peer,
                                       private val direction: Direction,
                                       private val refreshOnLoad: Boolean)
    : LightTask<Any>() {

    /**
     * Holds the engine subscription so onFinish can cancel a load that is still running.
     */
    private var disposable: Disposable? = null

    override fun onResult(result: Any) {
        val r = result as HistoryFromCacheModel

        val history: StateHistory = component.stateHistory
        val view = component.view
        // The anchor is read before the state changes so that notifyStateChanged can restore the
        // scroll position.
        val anchor = view?.getScrollAnchor()

        history.dialogs.copyFrom(r.dialogs.getEntry(component.dialogId))
        // Unlike the copyFrom calls elsewhere, this assignment replaces the msgList object itself,
        // so older references keep the previous history.
        history.msgList = r.history
        history.entryState = r.entryList
        history.audioQueue = r.members

        component.removeTask(this)
        component.logLoadTime()

        if (refreshOnLoad) {
            component.removeTask(this)
        }

        component.notifyStateChanged(this, scrollParams = anchor)
    }

    override fun execute() {
        // Set before the command starts, so the state shows a load in progress until a result or
        // error arrives.
        component.stateHistory.loadState = StateHistory.State.MORE

        // The command receives the current msgList and readWeight so it can build on the history
        // already shown.
        val cmd = MsgListLoadHistoryFromCacheCmd(component.dialogId, sinceWeight, direction, component.historyLimit, component.stateHistory.msgList, component.stateHistory.readWeight)

        disposable = component.imEngine
                .executeRx(this, cmd)
                .subscribeOn(ImExecutors.scheduler)
                .subscribeUiTask(this)
    }

    override fun onFinish() {
        disposable?.dispose()
        component.removeTask(this)
    }

    override fun onError(error: Throwable) {
        log.error(error)
        component.view?.let { it.showError(error) }
        // The error is logged, shown in the view if one is attached, and reported wrapped together
        // with this task.
        component.reportError(ThrowableUtils.wrapThrowable(this, error))
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("TaskLoadHistoryViaCache")
        sb.append("(sinceWeight=").append(sinceWeight)
        sb.append(", direction=").append(direction)
        sb.append(")")
        return sb.toString()
    }

    companion object {
        /**
         * Logs to the component's shared logger.
         */
        private val log = MsgListComponent.LOG
    }
}
