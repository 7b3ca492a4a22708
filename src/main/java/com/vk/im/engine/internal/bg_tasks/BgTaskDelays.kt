package com.vk.im.engine.internal.bg_tasks

import com.vk.im.engine.EngineApi
import java.util.concurrent.TimeUnit

/**
 * How long a send task may wait before it is cancelled and its message marked failed: the config's message send
 * timeout, plus more for each video and each other upload the message carries.
 */
class BgTaskDelays(val baseDelay: Long, val videoDelay: Long, val attachDelay: Long)

val EngineApi.bgTaskDelays: BgTaskDelays
    get() = BgTaskDelays(imConfig.messageSendTimeout, TimeUnit.MINUTES.toMillis(10), TimeUnit.MINUTES.toMillis(1))
