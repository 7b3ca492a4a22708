/*
 * Routes each event from the engine's Rx stream to the DialogsListPresenter method that handles
 * it. Engine start, content changes and new messages make the presenter reload the list. Sync and
 * edit events pass their single dialog id to onMessagesChanged, which reloads only when that
 * dialog is listed. Dialog, user, group and typing events go to the presenter's update methods,
 * and any event type not matched here is dropped.
 */
package com.vk.im.ui.components.dialogs_list

import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnGroupUpdateEvent
import com.vk.im.engine.event.OnMsgAddEvent
import com.vk.im.engine.event.OnMsgEditEvent
import com.vk.im.engine.event.TypingStartEvent
import com.vk.im.engine.event.TypingStopEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import com.vk.im.engine.utils.collection.IntArrayList
import io.reactivex.functions.Consumer

class DialogEventHandler(private val presenter: DialogsListPresenter) : Consumer<Any> {

    override fun accept(event: Any) {
        // The cast throws ClassCastException for any object that is not an EngineEvent.
        val engineEvent = event as EngineEvent
        // Events posted by the presenter itself are ignored
        when (engineEvent) {
            is EngineStartedEvent -> presenter.onRefresh()
            is ContentChangedEvent -> presenter.refreshDialogs(engineEvent)
            is MsgSyncStateEvent -> presenter.onMessagesChanged(engineEvent, IntArrayList.of(engineEvent.dialogId))
            is OnMsgEditEvent -> presenter.onMessagesChanged(engineEvent,
                    IntArrayList.of(engineEvent.dialogId))
            // a new message (the long poll's) puts its dialog on top, a dialog not listed yet too (a new chat)
            is OnMsgAddEvent -> presenter.refreshDialogs(engineEvent)
            is OnDialogUpdateEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onDialogsChanged(engineEvent.dialogs)
            is OnUserUpdateEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onUsersChanged(engineEvent.users)
            is OnGroupUpdateEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onGroupsChanged(engineEvent.groups)
            is TypingStartEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onTypingBegin(engineEvent.dialogId, engineEvent.member)
            is TypingStopEvent -> if (DialogsListPresenter.getTag() !== engineEvent.source)
                presenter.onTypingEnd(engineEvent.dialogId, engineEvent.member)
        }
    }
}
