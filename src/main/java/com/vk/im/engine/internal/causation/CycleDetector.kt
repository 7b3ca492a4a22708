/*
 * Walks a Causation chain looking for a repeated code, which counts as a cycle. A cycle is logged
 * and dispatched as a history corruption event, but only the first one in the process. A chain
 * longer than 60 links is reported each time it is seen. The lookup table is per thread, so
 * concurrent checks do not share state.
 */
package com.vk.im.engine.internal.causation

import android.util.SparseArray
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.ThreadLocalProviders
import com.vk.im.engine.EngineApi
import com.vk.im.engine.event.OnHistoryCorruptionDetectedEvent
import com.vk.im.engine.exceptions.CycleInvocationException

class CycleDetector(private val env: EngineApi) {

    companion object DetectorCompanion {
        @Volatile
        private var cycleReported = false
    }

    /**
     * The SparseArray is reused per thread and cleared at the start of each check.
     */
    private val invocationsProvider = ThreadLocalProviders.threadLocalOf { SparseArray<Causation>(20) }
    private val invocations: SparseArray<Causation>
        get() = invocationsProvider.get()

    @Throws(CycleInvocationException::class)
    fun checkCycle(causation: Causation?): Boolean {
        // Codes map to the first Causation seen; for codes A→B→A, the third link finds A already
        // present and ends the walk as a cycle.
        invocations.clear()
        var current: Causation? = causation
        var count = 0
        while (true) {
            current = current ?: break
            count += 1
            @Suppress("ReplaceGetOrSet")
            if (invocations.get(current.code) == null) {
                invocations.put(current.code, current)
                current = current.cause
                continue
            }

            // The flag is shared by all detectors and threads, so later cycles return true without
            // being reported.
            if (cycleReported) {
                return true
            }

            cycleReported = true
            reportCycle(causation)
            return true
        }

        // an overly long causation chain is reported as well
        if (count > 60) {
            reportCycle(causation)
        }

        return false
    }

    private fun reportCycle(causation: Causation?) {
        val cycleException = CycleInvocationException(causation!!)
        VkTracker.logException(cycleException)
        env.dispatch(this, OnHistoryCorruptionDetectedEvent(causation))
    }
}
