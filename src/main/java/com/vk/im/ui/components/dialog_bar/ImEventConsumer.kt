/*
 * Routes engine events to DialogBarComponent: engine start reloads the bound dialog, content
 * changes refresh from cache, and dialog updates are merged. Other event types are ignored.
 */
package com.vk.im.ui.components.dialog_bar

import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.EngineStartedEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import io.reactivex.functions.Consumer

class ImEventConsumer(private val presenter: DialogBarComponent) : Consumer<EngineEvent> {
    override fun accept(event: EngineEvent) {
        when (event) {
            is EngineStartedEvent -> presenter.reloadDialog()
            is ContentChangedEvent -> presenter.loadFromCache()
            is OnDialogUpdateEvent -> presenter.applyDialogs(event.dialogs)
        }
    }
}
