/*
 * Runs MsgListRefreshHistoryCmd asynchronously for the component's dialog, history limit and lock,
 * using the given sinceWeight and direction. On success it queues a history load for the same
 * window. Completion is observed on ImExecutors.scheduler. On failure the task logs the error,
 * refreshes component state silently with the error wrapped around this task, and shows the error
 * when a view is attached. onFinish disposes the subscription and removes the task from the
 * component.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.internal.causation.CausationUtils as ThrowableUtils
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.ui.components.msg_list.MsgListComponent
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.utils.ui_queue_task.LightTask
import com.vk.im.ui.utils.ui_queue_task.subscribeCompletableUiTask
import io.reactivex.disposables.Disposable

class TaskRefreshHistoryViaNetwork(
        private val view: MsgListComponent,
        private val sinceWeight: Peer,
        private val direction: Direction
) : LightTask<Any>() {

    private var disposable: Disposable? = null

    override fun toString() = "TaskRefreshHistoryViaNetwork"

    override fun execute() {
        // Set before the command starts, so the flag stays true even if the refresh fails.
        view.stateHistory.historyLoaded = true
        val completable = view.imEngine.executeCompletable(this,
                MsgListRefreshHistoryCmd(view.dialogId,
                        sinceWeight,
                        direction,
                        view.historyLimit,
                        view.lock))
                .observeOn(ImExecutors.scheduler)
        disposable = completable.subscribeCompletableUiTask(this)
    }

    override fun onResult(result: Any) {
        view.enqueueHistoryLoad(this, sinceWeight, direction, true)
    }

    override fun onError(e: Throwable) {
        MsgListComponent.LOG.error(e)
        view.refreshStateSilently(ThrowableUtils.wrapThrowable(this, e))
        // The error is shown only while the component has a view attached.
        if (view.view != null) {
            view.view?.showError(e)
        }
    }

    override fun onFinish() {
        disposable?.dispose()
        view.removeTask(this)
    }
}
