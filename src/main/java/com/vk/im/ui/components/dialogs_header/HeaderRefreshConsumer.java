/*
 * Recomputes the component's header on each event it receives and ignores the event itself;
 * HeaderComponent subscribes it to EngineStartedEvent on the main thread.
 */
package com.vk.im.ui.components.dialogs_header;

import android.support.annotation.UiThread;

import io.reactivex.functions.Consumer;

/**
 * Обработчик разных событий движка
 */
@UiThread
final class HeaderRefreshConsumer implements Consumer<Object> {

    private final HeaderComponent header;

    public HeaderRefreshConsumer(HeaderComponent header) {
        this.header = header;
    }

    @Override
    public final void accept(Object event) throws Exception {
        header.updateHeader();
    }
}
