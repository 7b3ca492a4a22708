package com.vk.im.engine.internal.longpoll

/**
 * Обработчик, транслирует событие в локальные события и обновления
 */
internal open class LongPollEventHandler {

    /**
     * Вызываем [onEvent] для трансляции и обработки событий/обновлений
     */
    fun dispatch(info: LongPollInfo, deleteSink: LongPollDeleteSink) {
        onEvent(info, deleteSink)
    }

    /**
     * Вызываем [onEvent] для трансляции и обработки событий/обновлений
     */
    fun dispatch(info: LongPollInfo) {
        onEvent(info)
    }

    /**
     * Вызываем [onEvent] для трансляции и обработки событий/обновлений
     */
    fun dispatch(sink: LongPollSink) {
        onEvent(sink)
    }

    /**
     * All three default to no-ops, so a subclass overrides only the variants it handles. Dispatch
     * calls for the other variants do nothing.
     */
    protected open fun onEvent(info: LongPollInfo, deleteSink: LongPollDeleteSink) = Unit

    protected open fun onEvent(info: LongPollInfo) = Unit

    protected open fun onEvent(sink: LongPollSink) = Unit
}
