/*
 * Receives engine events and routes each one to the MsgListComponent method that updates the
 * message list state. The if-else chain tests event types in order and handles only the first
 * match. An event that matches none of them is dropped. Deletes, sync-state changes and additions
 * of messages are applied only when their dialog id equals the component's current dialogId. User,
 * email, group, attach, dialog and progress updates pass through without that check.
 */
package com.vk.im.ui.components.msg_list

import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.toIntArrayList
import com.vk.im.engine.event.AttachChangedEvent
import com.vk.im.engine.event.AttachRemovedEvent
import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.MsgDeleteEvent
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnDialogsDeleteForAllFlagUpdateEvent
import com.vk.im.engine.event.OnEmailUpdateEvent
import com.vk.im.engine.event.OnGroupUpdateEvent
import com.vk.im.engine.event.OnMsgAddEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import com.vk.im.engine.event.ProgressEvent
import io.reactivex.functions.Consumer

class StateEventConsumer(private val presenter: MsgListComponent) :
    Consumer<Any> {

    override fun accept(t: Any) {
        // Any value that is not an EngineEvent makes this cast throw ClassCastException.
        val event_ = t as EngineEvent

        // Events caused by this component itself are ignored.
        if (event_.source === presenter.lock) {
            return
        }
        // Read once, so every dialog check for this event compares against the same id.
        val dialogId: Int = presenter.dialogId

        if (event_ is EngineStartedEvent) {
            presenter.reloadMsgs()
        } else if (event_ is ContentChangedEvent) {
            presenter.loadNewer(event_)
        } else if (event_ is ProgressEvent) {
            presenter.putMsgScroll(event_.localId, event_.current, event_.total)
        } else if (event_ is AttachRemovedEvent) {
            presenter.removeMsgScroll(event_.localMsgId)
        } else if (event_ is OnUserUpdateEvent) {
            presenter.onUsersUpdated(event_.users)
        } else if (event_ is OnEmailUpdateEvent) {
            presenter.onEmailsUpdated(event_.emails)
        } else if (event_ is OnGroupUpdateEvent) {
            presenter.onGroupsUpdated(event_.groups)
        } else if (event_ is AttachChangedEvent) {
            presenter.forwardAttach(event_, event_.attach)
        } else if (event_ is OnDialogUpdateEvent) {
            presenter.onDialogsUpdated(event_.dialogs)
        } else if (event_ is MsgDeleteEvent) {
            if (dialogId == event_.dialogId) {
                presenter.deleteMsgs(event_, event_.msgIds)
            }
        } else if (event_ is MsgSyncStateEvent) {
            // Only a message of this dialog is reloaded.
            if (event_.dialogId == dialogId) presenter.readMsgs(event_, IntArrayList.of(event_.msgLocalId))
        } else if (event_ is OnMsgAddEvent) {
            // The local ids of all added messages are collected into one IntArrayList, so the
            // whole batch goes to readMsgs in a single call.
            if (dialogId == event_.dialogId) presenter.readMsgs(event_, event_.msgList.map { it.localId }.toIntArrayList())
        } else if (event_ is OnDialogsDeleteForAllFlagUpdateEvent) {
            presenter.setDialogFlag(event_.isFlag)
        }
    }

}
