/*
 * Runs the first load of a message list. execute sends MsgListLoadInitCmd through the engine on
 * ImExecutors.scheduler and hands the outcome to deliverResult or deliverError. onResult copies
 * the dialog, history, entries and flags into the component state and sets both the read and pivot
 * weights to the dialog's last message id. It then refreshes and notifies the component and
 * scrolls the view.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.internal.causation.CausationUtils as ThrowableUtils
import com.vk.im.log.LogManager
import com.vk.im.ui.components.msg_list.IdValidator
import com.vk.im.ui.components.msg_list.MsgListComponent
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.utils.ui_queue_task.LightTask
import io.reactivex.disposables.Disposable

internal class TaskLoadInit(private val component: MsgListComponent,
                            private val openAtMsgVkId: Int) : LightTask<Any>() {

    private var disposable: Disposable? = null

    override fun onResult(result: Any) {
        // The cast holds because execute only ever delivers the LoadInitModel that
        // MsgListLoadInitCmd returns.
        result as LoadInitModel

        val history = component.stateHistory
        val dialogId = component.dialogId
        val focusedMsgId = component.focusedMsgId

        val view = component.view

        val dd = result.dialogs
        // Throws NullPointerException if the result holds no value for the component's dialogId.
        val dialog = dd.getValue(dialogId)!!

        val lastMsgId = dialog.lastMsgId

        history.dialogs.copyFrom(dd.getEntry(dialogId))
        history.msgList.copyFrom(result.history)
        history.entryState = result.entryList
        history.audioQueue = result.membersInfo
        history.memberInfo = result.deleteForAllChecked
        history.readWeight = lastMsgId
        history.pivotWeight = lastMsgId
        // Clearing the saved scroll state leaves positioning to the scroll call below.
        history.scrollState = null

        // The task is removed before refreshView and notifyStateChanged run.
        component.removeTask(this)
        component.refreshView()
        component.notifyStateChanged(this)

        view?.let {
            // A focusedMsgId that IdValidator accepts wins; otherwise -2 or zero unread scrolls to
            // the end, and with 5 unread and any other id the view scrolls to the unread position.
            if (IdValidator.isValid(focusedMsgId)) {
                it.scrollToMsg(focusedMsgId)
            } else if (focusedMsgId == -2 || dialog.countUnread <= 0) {
                it.scrollToEnd()
            } else {
                it.scrollToDialogUnread()
            }
        }
    }

    override fun execute() {
        // component.lock goes in as the command's extra, so it becomes part of the command's
        // equality and serves as the payload and changer tag of its loads.
        val cmd = MsgListLoadInitCmd(component.dialogId, openAtMsgVkId, component.historyLimit, component.lock)
        disposable = component.imEngine
                .executeRx(this, cmd)
                .subscribeOn(ImExecutors.scheduler)
                .subscribe({ deliverResult(it) }, { deliverError(it) })
    }

    override fun onFinish() {
        disposable?.dispose()
        component.removeTask(this)
    }

    override fun onError(error: Throwable) {
        log.error(error)
        component.view?.let { it.showError(error) }
        component.reportError(ThrowableUtils.wrapThrowable(this, error))
    }

    override fun toString() = "TaskLoadInit()"

    companion object {
        private val log = LogManager.getLogger(TaskLoadInit::class.java)!!
    }
}
