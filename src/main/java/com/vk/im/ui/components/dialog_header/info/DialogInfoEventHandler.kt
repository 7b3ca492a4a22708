/*
 * Dispatches engine events from an Rx stream to the header component. Lifecycle, sync and typing
 * events are always forwarded. Dialog, user and group updates are forwarded only when the event
 * was not tagged by the header itself, so the component skips updates it caused.
 */
package com.vk.im.ui.components.dialog_header.info

import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnGroupUpdateEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import com.vk.im.engine.event.SyncStateChangedEvent
import com.vk.im.engine.event.TypingStartEvent
import com.vk.im.engine.event.TypingStopEvent
import io.reactivex.functions.Consumer

internal class DialogInfoEventHandler(private val view:DialogHeaderInfoComponent):Consumer<Any>
{
    override fun accept(t:Any)
    {
        // Every item must be an EngineEvent; anything else throws ClassCastException here.
        val e = t as EngineEvent

        when
        {
            // Сделать более красиво
            e is EngineStartedEvent -> view.refresh()
            e is ContentChangedEvent -> view.loadFromCache()
            e is SyncStateChangedEvent -> view.onSyncStateChanged(e.syncState)
            e is TypingStartEvent -> view.onMemberAdded(e.dialogId, e.member)
            e is TypingStopEvent -> view.onMemberRemoved(e.dialogId, e.member)
        }

        // Events caused by this component itself are skipped
        if(DialogHeaderInfoComponent.DIALOG_HEADER_INFO!==e.changerTag)
        {
            // The tag check uses reference identity, so only events carrying that exact
            // DIALOG_HEADER_INFO object are skipped, not an equal but distinct one.
            when
            {
                e is OnDialogUpdateEvent -> view.onDialogsChanged(e.dialogs)
                e is OnUserUpdateEvent -> view.onUsersChanged(e.users)
                e is OnGroupUpdateEvent -> view.onGroupsChanged(e.groups)
            }
        }
    }
}
