package com.vk.im.ui.components.msg_list.tasks

import com.vk.core.util.RxUtils
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.messages.GetMessagesCmd
import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.CacheLifetimeHelper.getEngineCacheLifetime
import com.vk.im.engine.metrics.SyncStateTracker
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.ui.components.msg_list.MsgListComponent
import com.vk.im.ui.components.msg_list.StateHistory
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList
import com.vk.im.ui.utils.ui_queue_task.LightTask
import com.vk.im.ui.utils.ui_queue_task.subscribeUiTask
import io.reactivex.disposables.Disposable

/**
 * Обновляет view, нагружая [com.vk.im.ui.components.msg_list.StateHistory] из локального кэша
 * сообщеними с локальниыми id из [msgLocalIds]
 */
class UpdateMsgViaCacheTask(
    private val controller: MsgListComponent,
    private val msgLocalIds: IntCollection,
    private val appendMode: Boolean
) : LightTask<HistoryStateAndMsgs?>() {

    private var subscription: Disposable? = null

    override fun onResult(result: HistoryStateAndMsgs?) {
        // A null result means msgLocalIds was empty.
        result ?: return

        val state = result.stateHistory
        val view = controller.view
        val scrollAnchor = view?.getScrollAnchor()
        // Scroll to bottom only for appended messages while the list shows its bottom.
        val scrollToBottom = appendMode && controller.view?.isScrolledAway() == false

        controller.stateHistory.copyFrom(state)
        controller.notifyStateChanged(this, scrollToBottom, scrollAnchor)

        // Tracking happens after the new state is applied, for every loaded message: a send
        // attempt of one of them ends here.
        result.msgs.values.forEach { SyncStateTracker.end(it.localId) }
    }

    override fun execute() {
        val imEngine = controller.imEngine
        val oldState = controller.stateHistory
        if (msgLocalIds.isNotEmpty()) {
            subscription = RxUtils.toSingle { loadMsgsFromCache(imEngine, oldState, msgLocalIds) }
                .subscribeOn(ImExecutors.scheduler)
                .subscribeUiTask(task = this)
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

    override fun toString() = "TaskUpdateMsgViaCache(msgLocalIds=$msgLocalIds)"

    /**
     * Выполняется в фоновом потоке.
     * @return актуальное состояние из кэша вместе с загруженными из кэша сообщениями
     */
    private fun loadMsgsFromCache(imEngine: ImEngine, oldState: StateHistory, msgIds: IntCollection): HistoryStateAndMsgs {
        val cacheLifetime = getEngineCacheLifetime(controller.imEngine)

        val getMsgCmd = GetMessagesCmd(msgIds)
        val msgs = imEngine.executeBlocking(this, getMsgCmd)

        // Related entities are loaded only for messages actually found in the cache.
        val cachedMsgIds = msgs.values
        val profilesInfoCmd = MsgListLoadRelatedEntitiesCmd(cachedMsgIds)
        val profilesInfo = imEngine.executeBlocking(this, profilesInfoCmd)

        // Typing counts only when no history follows the loaded window, i.e. the list reaches the
        // newest message.
        val showTyping = !oldState.msgList.hasHistoryAfter
        val showLastMsg = !appendMode
        val incomingMsg = msgs.values.any { it.isIncoming }

        val stateHistory = StateHistory().apply {
            copyFrom(oldState)

            audioQueue = profilesInfo

            // With append mode and more history after, only profiles change. Otherwise the
            // messages are put in both modes.
            if (showTyping || showLastMsg) {
                putMsgs(msgs)

                if (incomingMsg) {
                    // Последнее отправленное входящее сообщение из прежнего состояния
                    val firstUnreadMsg = oldState.msgList.list.findLast {
                        // vkId > 0 skips messages that have no server id yet.
                        it.vkId > 0 && it.isIncoming
                    }
                    val firstUnreadId = firstUnreadMsg?.vkId ?: -1
                    // An existing readWeight is never overwritten. With no such incoming message,
                    // readWeight and pivotWeight become -1.
                    if (readWeight < 0) {
                        readWeight = firstUnreadId
                        pivotWeight = firstUnreadId
                    }
                }
            }

            // Entries are rebuilt from the final msgList and readId.
            entryState = EntryList(this.msgList, readWeight, cacheLifetime)
        }

        return HistoryStateAndMsgs(stateHistory, msgs)
    }

    companion object {
        @JvmField
        val log = MsgListComponent.LOG
    }
}
