/*
 * Base contract for monitors: each instance creates its own single-thread scheduled executor and
 * may override the empty tick hook.
 */
package com.vk.performance

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Base class for monitoring tasks
 */
abstract class MonitorTask {

    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    open fun tick() {
    }

    abstract fun start()
    abstract fun stop()
}
