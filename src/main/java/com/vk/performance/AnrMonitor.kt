package com.vk.performance

import android.app.Activity
import android.content.Context
import com.vk.analytics.eventtracking.VkTracker
import com.vk.lifecycle.ActivityTracker
import com.vk.performance.anr.AnrDetector
import sova.app.utils.L
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Acronym for the "Application Not Responding" error dialog that pops up when an android app
 * is considered unresponsive. When an ANR dialog is displayed, the user can choose to let the
 * app continue or to force-quit it.
 */
object AnrMonitor : AnrDetector.Listener {
    private val monitors = ArrayList<MonitorTask>()
    private val anrDetector = AnrDetector(this)
    /**
     * Call this to start the ANR Monitoring
     * The monitors are started when an activity is resumed and stopped on idle.
     *
     * @param context android application context
     */
    @JvmStatic
    fun start(context: Context) {

        // Monitors are built on the first call only, so a repeated start does not duplicate them.
        if (monitors.isEmpty()) {
            monitors += anrDetector.createMonitors(context)
        }

        ActivityTracker.addListener(object : ActivityTracker.ActivityListener {
            override fun onResumed(activity: Activity) = AnrMonitor.onResume()
            override fun onStopped() = Unit
            // Idle pauses detection and stops the monitor loops; the next resumed activity starts
            // them again.
            override fun onIdle() = AnrMonitor.onPause()
        })
    }

    override fun onAnr(ms: Long, throwable: Throwable) {
        L.e("ERROR: <<<==== ANR ====>>> on main thread with ms=$ms")
        // ms is the timeout of the watchdog that fired: 400 from the debuggable-build watchdog,
        // 5000 from the memory-log task. Other values are only logged.
        when (ms) {
            TimeUnit.MILLISECONDS.toMillis(400) -> VkTracker.trackException(throwable)
            TimeUnit.SECONDS.toMillis(5) -> {
                VkTracker.trackException(throwable)
                VkTracker.trackNonFatalError("PERF.APP.ANR")
            }
        }
    }

    private fun onResume() {
        // Must come before start(), because a task returns early from start() while the detector
        // is paused.
        anrDetector.resume()
        monitors.forEach { it.start() }
    }

    private fun onPause() {
        // Pausing first means a loop woken by stop() skips reporting and exits.
        anrDetector.pause()
        monitors.forEach { it.stop() }
    }
}
