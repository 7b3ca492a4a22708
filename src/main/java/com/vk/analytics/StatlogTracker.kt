/*
 * Implements AnalyticsListener by forwarding each tracked event to StatsTracker. The event name
 * opens a new entry, every parameter is copied into it, and then the entry is committed. start
 * only sets a flag and reports ready, and the other hooks do nothing.
 */
package com.vk.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.vk.analytics.eventtracking.AnalyticsListener
import com.vk.analytics.eventtracking.Event

import sova.x.data.StatsTracker

object StatlogTracker : AnalyticsListener {
    private var initialized = false
    override fun getTrackerName(): String = "StatlogTracker"

    override fun setSessionTimeout(seconds: Int) {
    }

    override fun start(appContext: Application, creds: Bundle, onReady: () -> Unit) {
        initialized = true
        onReady()
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun restoreState(state: Bundle) {
    }

    override fun logError(throwable: Throwable) {
    }

    override fun flush() {

    }

    override fun trackEvent(event: Event) {
        val statPushEvent = StatsTracker.createEvent(event.name)
        for ((key, value) in event.params) {
            statPushEvent.put(key , value)
        }
        // Commits only after every parameter has been put, so the committed entry carries the full
        // parameter map.
        statPushEvent.commit()
    }

    override fun setUploadInterval(seconds: Int) {
    }

    override fun onActivityPaused(activity: Activity) {
    }


}
