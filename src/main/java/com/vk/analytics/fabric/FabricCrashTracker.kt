/*
 * Reports errors to Crashlytics under the id of the current user, and ignores events, activity
 * changes and upload settings.
 */
package com.vk.analytics.fabric

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import com.vk.analytics.eventtracking.AnalyticsListener
import com.vk.analytics.eventtracking.Event

/**
 * Crash reports only: errors go to Crashlytics with the user they happened to; events are left to
 * [FabricTracker].
 */
object FabricCrashTracker : AnalyticsListener {
    @JvmField
    val instance = this

    override fun getTrackerName(): String = "FabricCrashTracker"

    override fun start(application: Application, bundle: Bundle, callback: () -> Unit) {
        // The start bundle carries the USER_ID, so the user is set before the callback runs.
        restoreState(bundle)
        callback()
    }

    override fun restoreState(savedInstanceState: Bundle) {
        // A bundle without USER_ID leaves the last identifier in place, so params updates without
        // it keep the same user.
        if (savedInstanceState.containsKey("USER_ID")) {
            Crashlytics.setUserIdentifier(savedInstanceState.getInt("USER_ID").toString())
        }
    }

    override fun logError(throwable: Throwable) {
        // Passes the throwable on unchanged; the user id is not added here but comes from
        // restoreState.
        Crashlytics.logException(throwable)
    }

    override fun trackEvent(event: Event) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun setSessionTimeout(sessionTimeout: Int) {}

    override fun setUploadInterval(uploadInterval: Int) {}

    override fun flush() {}
}
