package com.vk.im.ui.components.dialogs_list

import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.MsgDeleteEvent
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnDialogsLoadEvent
import com.vk.im.engine.event.OnDialogsRefreshEvent
import com.vk.im.engine.event.OnGroupUpdateEvent
import com.vk.im.engine.event.OnMsgEditEvent
import com.vk.im.engine.event.OnTypingBeginEvent
import com.vk.im.engine.event.OnTypingEndEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntArraySet
import io.reactivex.functions.Consumer

/**
 * Routes engine events to the presenter. It is subscribed on the main thread, so every presenter
 * call runs there, and each event object becomes the task tag.
 */
class DialogEventHandler(private val presenter: DialogsListPresenter) : Consumer<Any> {

    override fun accept(event: Any) {
        // Every stream item must be an EngineEvent, or this cast throws. Event types not listed
        // below are ignored.
        val engineEvent = event as EngineEvent
        // Events posted by the presenter itself are ignored
        when (engineEvent) {
            is EngineStartedEvent -> presenter.onRefresh()
            is ContentChangedEvent -> presenter.refreshDialogs(engineEvent)
            is MsgDeleteEvent -> presenter.onMessagesChanged(engineEvent, IntArrayList.of(engineEvent.dialogId))
            is MsgSyncStateEvent -> {
                // Sync state is keyed by message id; the keys are collected into a set sized to
                // the map.
                val ids = engineEvent.msgIds
                val msgIds = IntArraySet(ids.size())
                for (i in 0 until ids.size()) {
                    msgIds.add(ids.keyAt(i))
                }
                presenter.onMessagesChanged(engineEvent, msgIds)
            }
            is OnMsgEditEvent -> presenter.onMessagesChanged(engineEvent,
                    IntArrayList.of(engineEvent.dialogId))
            is OnDialogsLoadEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                // Source is compared by reference with the presenter's TAG. Pages requested from
                // elsewhere are loaded with hasMore false.
                presenter.loadDialogsPage(engineEvent, engineEvent.since, engineEvent.limit, false)
            is OnDialogsRefreshEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.refreshDialogs(engineEvent)
            is OnDialogUpdateEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onDialogsChanged(engineEvent.getDialogs())
            is OnUserUpdateEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onUsersChanged(engineEvent.getUsers())
            is OnGroupUpdateEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onGroupsChanged(engineEvent.getGroups())
            is OnTypingBeginEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onTypingBegin(engineEvent.dialogId, engineEvent.member)
            is OnTypingEndEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onTypingEnd(engineEvent.dialogId, engineEvent.member)
        }
    }
}
