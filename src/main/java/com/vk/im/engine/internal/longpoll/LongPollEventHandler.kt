package com.vk.im.engine.internal.longpoll

/**
 * Обработчик, транслирует событие в локальные события и обновления
 */
internal open class LongPollEventHandler {

    /**
     * Вызываем [collectMissing] для трансляции и обработки событий/обновлений
     */
    fun dispatch(info: LongPollInfo, deleteSink: LongPollDeleteSink) {
        collectMissing(info, deleteSink)
    }

    /**
     * Вызываем [onEvent] для трансляции и обработки событий/обновлений
     */
    fun dispatch(info: LongPollInfo) {
        onEvent(info)
    }

    /**
     * Вызываем [collectChanges] для трансляции и обработки событий/обновлений
     */
    fun dispatch(sink: LongPollSink) {
        collectChanges(sink)
    }

    /**
     * All three default to no-ops, so a subclass overrides only the variants it handles. Dispatch
     * calls for the other variants do nothing.
     */
    protected open fun collectMissing(lpInfo: LongPollInfo, deleteSink: LongPollDeleteSink) = Unit

    protected open fun onEvent(info: LongPollInfo) = Unit

    protected open fun collectChanges(sink: LongPollSink) = Unit
}
