/*
 * Declares the contract for an analytics tracker: startup with a completion callback, activity
 * resume and pause hooks, state restore, event and error reporting, session and upload tuning, and
 * flushing.
 */
package com.vk.analytics.eventtracking

import android.app.Activity
import android.app.Application
import android.os.Bundle

interface AnalyticsListener {

    fun getTrackerName(): String

    fun start(application: Application, bundle: Bundle, callback: () -> Unit)

    fun onActivityResumed(activity: Activity)

    fun onActivityPaused(activity: Activity)

    fun restoreState(savedInstanceState: Bundle)

    fun trackEvent(event: Event)

    fun logError(throwable: Throwable)

    fun setSessionTimeout(sessionTimeout: Int)

    fun setUploadInterval(uploadInterval: Int)

    fun flush()
}
