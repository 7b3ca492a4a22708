package com.vk.im.engine.metrics

import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.im.engine.EngineApi
import com.vk.im.engine.utils.PeerIdUtils

/** Tracker of sends ("IM.SEND"): the kind of dialog a message went to and the screen it was sent from. */
object SendMetrics {
    fun trackSend(engine: EngineApi, dialogId: Int, entryPoint: String?) {
        VkTracker.trackEvent(Event.builder()
                .name("IM.SEND")
                .addParam("peer_type", PeerIdUtils.peerTypeOf(dialogId).name)
                .addParam("entry_point", entryPoint)
                .build())
    }
}
