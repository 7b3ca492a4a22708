/*
 * Reports how many messages are stored by sending one analytics event named CRUCIAL.IM.MSG_COUNT,
 * whose count comes from the storage's messages delegate stats.
 */
package com.vk.im.engine.metrics

import com.vk.analytics.eventtracking.Event
import com.vk.im.engine.EngineApi

internal object MsgCountTracker {

    /**
     * Трекер количества сообщений в хранилище
     */
    @JvmStatic
    fun trackMsgCount(engine: EngineApi) {
        val altaPlugin = engine.imConfig.eventTracker
        val msgCountDbx = engine.storage.messagesDelegate
        // The event is built with log type ONCE_PER_DAY and is sent through the eventTracker from
        // the engine config.
        altaPlugin.trackEvent(Event.builder()
                .name("CRUCIAL.IM.MSG_COUNT")
                .addParam("count", msgCountDbx.stats.count)
                .logType(Event.LogType.ONCE_PER_DAY)
                .build())
    }
}
