/*
 * Fetches member info for the given Members from the network and merges the resulting ProfilesInfo
 * into stateHistory.audioQueue. It passes the component's lock as the request payload and waits
 * for the network. The command runs through executeRx, with results observed on
 * ImExecutors.scheduler. Errors are logged, reported into component state silently and shown when
 * a view is attached. The task is removed from the component in onResult and again in onFinish.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.internal.causation.CausationUtils as ThrowableUtils
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.Members
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.ui.components.msg_list.MsgListComponent
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.utils.ui_queue_task.LightTask
import com.vk.im.ui.utils.ui_queue_task.subscribeUiTask
import io.reactivex.disposables.Disposable

class TaskRefreshParticipantsViaNetwork(
        private val view: MsgListComponent,
        private val params: Members) : LightTask<Any>() {

    private var disposable: Disposable? = null

    override fun toString() = "TaskRefreshParticipantsViaNetwork"

    override fun onResult(result: Any) {
        // The result is cast to ProfilesInfo. Any other result type throws ClassCastException
        // here.
        val profiles = result as ProfilesInfo
        view.stateHistory.audioQueue.merge(profiles)
        view.removeTask(this)
    }

    override fun execute() {
        // Like the history refresh task, this marks the history as loaded before the request
        // starts.
        view.stateHistory.historyLoaded = true
        val args = MembersInfoGetArgs.Builder()
                .addMembers(params)
                .setSource(Source.NETWORK)
                .setAwaitNetwork(true)
                .setPayload(view.lock)
                .build()
        val cmd = MembersInfoGetCmd(args)
        val single = view.imEngine.executeRx(this, cmd).observeOn(ImExecutors.scheduler)
        disposable = single.subscribeUiTask(this)
    }

    override fun onError(e: Throwable) {
        MsgListComponent.LOG.error(e)
        view.refreshStateSilently(ThrowableUtils.wrapThrowable(this, e))
        if (view.view != null) {
            view.view?.showError(e)
        }
    }

    override fun onFinish() {
        disposable?.dispose()
        view.removeTask(this)
    }
}
