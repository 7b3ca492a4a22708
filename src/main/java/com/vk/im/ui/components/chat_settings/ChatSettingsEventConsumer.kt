/*
 * Receives engine events from an Rx stream on the UI thread and turns each recognised event kind
 * into the matching LivePresenter2 call.
 */
package com.vk.im.ui.components.chat_settings

import android.support.annotation.UiThread
import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import io.reactivex.functions.Consumer

/**
 * Consumer который переправляет события движка к live presenter'у
 */
@UiThread
class ChatSettingsEventConsumer(
        private val presenter: LivePresenter2
) : Consumer<Any> {

    override fun accept(event: Any) {
        // A non-EngineEvent makes this cast throw ClassCastException; EngineEvent kinds not listed
        // below are ignored.
        event as EngineEvent
        when (event) {
            is EngineStartedEvent -> presenter.onEngineStarted()
            is ContentChangedEvent -> presenter.onContentChanged()
            is OnUserUpdateEvent -> presenter.onUsersUpdated(event.users)
        }
    }
}
