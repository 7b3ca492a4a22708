/*
 * Reports app cold and warm start durations to VkTracker. recordStart stamps the launch time, and
 * observeActivities subscribes to ActivityTracker. The first resume reports a cold start measured
 * from the launch stamp. After any stop, the next resume reports a warm start measured from the
 * last onWarmResume stamp.
 */
package com.vk.analytics.timing

import android.app.Activity
import com.vk.analytics.eventtracking.AnalyticsListener
import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.lifecycle.ActivityTracker
import java.util.concurrent.TimeUnit

class LivePresenter2 {
    private var clock = Clock
    private var startTime = 0L
    private var warmStartTime = 0L
    /**
     * Set by onStopped and consumed by the next onResumed, so each stop yields at most one
     * warm-start event.
     */
    private var warmStartPending = false
    private var coldStart = true
    private val threshold: Long = TimeUnit.SECONDS.toMillis(10)

    private var tracker: AnalyticsListener = VkTracker

    fun recordStart() {
        startTime = clock.now()
    }

    fun observeActivities() {
        ActivityTracker.addListener(object : ActivityTracker.ActivityListener {

            override fun onIdle() {
            }

            override fun onResumed(activity: Activity) {
                if (coldStart) {
                    coldStart = false
                    trackColdStart(activity.componentName.shortClassName)
                }
                if (warmStartPending) {
                    warmStartPending = false
                    trackWarmStart(activity.componentName.shortClassName)
                }
            }

            override fun onStopped() {
                warmStartPending = true
            }
        })
    }

    fun onWarmResume() {
        warmStartTime = clock.now()
        // a start only counts as cold if it happens within the threshold after recordStart()
        if (coldStart) {
            // Example: with recordStart at 1000 ms and onWarmResume at 12000 ms, the gap is 11000,
            // which is not under 10000. coldStart therefore turns false, and no cold start is
            // reported.
            coldStart = (clock.now() - startTime) < threshold
        }
    }

    private fun trackColdStart(activityName: String) {
        tracker.trackEvent(Event.Builder()
                .setName("PERF.APP.COLD_START")
                .setLogType(Event.LogType.ONCE_PER_SESSION)
                .putString("activityName", activityName)
                .putNumber("duration", clock.now() - startTime)
                .build())
    }

    private fun trackWarmStart(activityName: String) {
        tracker.trackEvent(Event.Builder()
                .setName("PERF.APP.WARM_START")
                .putString("activityName", activityName)
                .putNumber("duration", clock.now() - warmStartTime)
                .build())
    }

    companion object {
        @JvmField
        val instance = LivePresenter2()
    }
}
