/*
 * Routes engine events to the content component. A start event calls reload, a content change
 * calls loadAllByCache, and dialog, user or group updates pass their changed collections on.
 */
package com.vk.im.ui.components.pinned_msg.content

import android.support.annotation.UiThread
import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnGroupUpdateEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import io.reactivex.functions.Consumer

@UiThread
class EventConsumer(private val content: PinnedMsgComponent) : Consumer<Any> {

    override fun accept(obj: Any) {
        // Any value that is not an EngineEvent makes this cast throw ClassCastException, so the
        // stream must carry only engine events.
        val event = obj as EngineEvent

        // Checks run in order and return on the first match; any other event type falls through
        // unhandled.
        if (event is EngineStartedEvent) {
            content.reload()
            return
        }

        if (event is ContentChangedEvent) {
            content.loadAllByCache()
            return
        }

        if (event is OnDialogUpdateEvent) {
            content.onDialogsChanged(event.dialogs)
            return
        }

        if (event is OnUserUpdateEvent) {
            content.onUsersChanged(event.users)
            return
        }

        if (event is OnGroupUpdateEvent) {
            content.onGroupsChanged(event.groups)
            return
        }
    }
}
