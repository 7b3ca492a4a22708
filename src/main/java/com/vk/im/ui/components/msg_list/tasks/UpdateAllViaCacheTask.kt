/*
 * Rebuilds the message-list state from the local cache on a background scheduler, then applies it
 * in onResult. execute starts a load only when the current list already holds messages. If the
 * list is empty, or the dialog is missing from the cache, the result is null and onResult does
 * nothing. loadCachedState reads the dialog, a history page sized like the current list, related
 * entities and the delete-for-all flag, and merges them into a copy of the old state. onFinish
 * disposes any pending load.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.core.util.RxUtils
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.commands.dialogs.GetDeleteForAllFlagCmd
import com.vk.im.engine.commands.messages.MsgHistoryGetArgs
import com.vk.im.engine.commands.messages.MsgHistoryGetCmd
import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.CacheLifetimeHelper.getEngineCacheLifetime
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Source
import com.vk.im.ui.components.msg_list.MsgListComponent
import com.vk.im.ui.components.msg_list.StateHistory
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList
import com.vk.im.ui.utils.ui_queue_task.LightTask
import com.vk.im.ui.utils.ui_queue_task.subscribeUiTask
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

/**
 * Обновляет view, нагружая [com.vk.im.ui.components.msg_list.StateHistory] сообщениями из кэша
 */
class UpdateAllViaCacheTask(
    private val controller: MsgListComponent
) : LightTask<StateHistory?>() {
    /**
     * Holds the background load so that onFinish can dispose it. It stays null when execute
     * delivers null directly.
     */
    private var subscription: Disposable? = null

    override fun onResult(result: StateHistory?) {
        result ?: return

        val view = controller.view
        // The anchor is read before the state is replaced, so notifyStateChanged can keep the
        // visible position.
        val scrollAnchor = view?.getScrollAnchor()
        controller.stateHistory.copyFrom(result)
        controller.refreshView()
        controller.notifyStateChanged(this, scrollParams = scrollAnchor)
    }

    override fun execute() {
        if (controller.stateHistory.msgList.list.isNotEmpty()) {
            val imEngine = controller.imEngine
            val oldState = controller.stateHistory
            // The Maybe completes empty when loadCachedState returns null, and the third callback
            // turns that into a null result. A value goes to deliverResult and an error goes to
            // deliverError.
            subscription = Maybe.fromCallable { loadCachedState(imEngine, oldState) }
                .subscribeOn(ImExecutors.scheduler)
                .subscribe({ deliverResult(it) }, { deliverError(it) }, { deliverResult(null) })
        } else {
            deliverResult(null)
        }
    }

    override fun onFinish() {
        subscription?.dispose()
    }

    override fun onError(t: Throwable) {
        log.error(t)
        controller.view?.showError(t)
    }

    override fun toString() = "TaskUpdateAllViaCache()"

    /**
     * Выполняется в фоновом потоке.
     * @return актуальное состояние из кэша или null, если диалог не виден в кэше
     */
    private fun loadCachedState(imEngine: ImEngine, oldState: StateHistory): StateHistory? {
        val dialogId = controller.dialogId
        // The new page reaches back from the old lastWeightBound and asks for as many messages as
        // the old list held. For example, 40 shown messages give a limit of 40.
        val readWeight = oldState.lastWeightBound
        val msgLimit = oldState.msgList.list.size

        val dialogEntrySet = imEngine.executeBlocking(this, GetDialogCmd(dialogId, Source.CACHE))
        if (dialogEntrySet.isMissed(dialogId)) {
            // Диалога нет в кэше
            return null
        }

        val msgGetCmd = MsgHistoryGetCmd(MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
            .setDialogId(dialogId)
            .sinceWeight(readWeight, Direction.BEFORE)
            .setLimit(msgLimit)
            .setSource(Source.CACHE)
            .build())
        val msgList = imEngine.executeBlocking(this, msgGetCmd)

        val msgListRelatedCmd = MsgListLoadRelatedEntitiesCmd(msgList.list)
        val profilesInfo = imEngine.executeBlocking(this, msgListRelatedCmd)

        val deleteForAllFlagCmd = GetDeleteForAllFlagCmd()
        val deleteForAllFlag = imEngine.executeBlocking(this, deleteForAllFlagCmd)

        // The old state is copied first, so every field not set below carries over unchanged.
        return StateHistory().apply {
            copyFrom(oldState)
            dialogs.copyFrom(dialogEntrySet.getEntry(dialogId))
            audioQueue = profilesInfo
            this.msgList = msgList
            this.memberInfo = deleteForAllFlag
            // The entry list is built from the fresh messages but keeps the old readWeight.
            entryState = EntryList(this.msgList, oldState.readWeight, getEngineCacheLifetime(controller.imEngine))
        }
    }

    companion object {
        private val log = MsgListComponent.LOG
    }
}
