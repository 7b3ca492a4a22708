/*
 * Routes engine events, delivered through an RxJava Consumer, to the pinned message component:
 * engine start restarts it, content change reloads from cache, and dialog, user or group updates
 * pass their changed entities on.
 */
package com.vk.im.ui.components.dialog_pinned_msg

import android.support.annotation.UiThread
import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnGroupUpdateEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import io.reactivex.functions.Consumer

@UiThread
internal class PinnedMsgEventHandler(private val presenter: DialogPinnedMsgComponent) : Consumer<Any> {

    override fun accept(event: Any) {
        // The cast throws ClassCastException for any value that is not an EngineEvent; engine
        // event types not listed below fall through the when and are ignored.
        event as EngineEvent
        when (event) {
            is EngineStartedEvent -> presenter.restart()
            is ContentChangedEvent -> presenter.updateFromCache()
            is OnDialogUpdateEvent -> presenter.onDialogChanged(event.dialogs, event.changerTag)
            is OnUserUpdateEvent -> presenter.onUsersChanged(event.users)
            is OnGroupUpdateEvent -> presenter.onGroupsChanged(event.groups)
        }
    }

}
