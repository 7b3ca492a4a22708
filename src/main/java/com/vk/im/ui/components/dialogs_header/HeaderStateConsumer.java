/*
 * Copies the sync state from each received event into HeaderComponent, which then recomputes and
 * pushes its header.
 */
package com.vk.im.ui.components.dialogs_header;

import android.support.annotation.UiThread;

import com.vk.im.engine.event.SyncStateChangedEvent;

import io.reactivex.functions.Consumer;

/**
 * Обработчик обновления состояния шапки
 */
@UiThread
final class HeaderStateConsumer implements Consumer<Object> {

    private final HeaderComponent header;

    public HeaderStateConsumer(HeaderComponent header) {
        this.header = header;
    }

    @Override
    public final void accept(Object event) throws Exception {
        // The cast depends on the ofType(SyncStateChangedEvent.class) filter in
        // HeaderComponent.subscribe; any other event type would throw ClassCastException.
        SyncStateChangedEvent con = (SyncStateChangedEvent) event;
        header.setSyncState(con.syncState);
    }
}
