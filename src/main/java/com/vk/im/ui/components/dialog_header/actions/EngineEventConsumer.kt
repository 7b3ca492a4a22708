/*
 * Routes engine events that arrive through an RxJava Consumer to the header actions presenter,
 * making one presenter call for each recognised event type on the UI thread.
 */
package com.vk.im.ui.components.dialog_header.actions

import android.support.annotation.UiThread
import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnDialogsDeleteForAllFlagUpdateEvent
import io.reactivex.functions.Consumer

@UiThread
class EngineEventConsumer(private val listener: DialogHeaderActionsPresenter) : Consumer<Any> {

    override fun accept(t: Any) {
        // Any item that is not an EngineEvent throws ClassCastException here, and EngineEvent
        // subtypes not named below are ignored.
        val event = t as EngineEvent
        when (event) {
            is EngineStartedEvent -> listener.reload()
            is ContentChangedEvent -> listener.updateAllByCache()
            is OnDialogUpdateEvent -> listener.onDialogChanged(event.dialogs)
            is OnDialogsDeleteForAllFlagUpdateEvent -> listener.setDeleteForAllChecked(event.isFlag)
        }
    }
}
