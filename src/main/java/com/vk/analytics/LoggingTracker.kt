/*
 * Implements AnalyticsListener by writing to the app log under the tag "LoggingTracker". Events
 * are logged at debug level, and errors at error level with their throwable. start reports ready
 * at once, and the remaining hooks do nothing.
 */
package com.vk.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.vk.analytics.eventtracking.AnalyticsListener
import com.vk.analytics.eventtracking.Event

import sova.app.utils.L

object LoggingTracker : AnalyticsListener {
    override fun getTrackerName() = "LoggingTracker"

    override fun logError(throwable: Throwable) {
        L.logWithThrowable(L.LogType.e, "LoggingTracker", "", throwable)
    }

    override fun setUploadInterval(seconds: Int) {
    }

    /**
     * Calls onReady synchronously, because there is nothing to set up.
     */
    override fun start(appContext: Application, creds: Bundle, onReady: () -> Unit) {
        onReady()
    }

    override fun restoreState(state: Bundle) {
    }

    override fun setSessionTimeout(seconds: Int) {
    }

    override fun trackEvent(event: Event) {
        L.log(L.LogType.d, "LoggingTracker", "Event sent: $event")
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun flush() {
    }

    override fun onActivityPaused(activity: Activity) {
    }

}
