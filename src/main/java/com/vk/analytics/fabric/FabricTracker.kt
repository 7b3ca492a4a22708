/*
 * Implements AnalyticsListener on top of Fabric. start initializes Fabric with Crashlytics before
 * reporting ready. Errors go to Crashlytics as logged exceptions, and restored state sets the
 * Crashlytics user id and name. Each tracked event becomes an Answers custom event.
 */
package com.vk.analytics.fabric

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.vk.analytics.eventtracking.AnalyticsListener
import com.vk.analytics.eventtracking.Event

import io.fabric.sdk.android.Fabric

object FabricTracker : AnalyticsListener {
    @JvmField
    val instance = this

    override fun getTrackerName(): String = "FabricTracker"

    override fun setSessionTimeout(seconds: Int) {
    }

    override fun start(appContext: Application, creds: Bundle, onReady: () -> Unit) {
        Fabric.with(appContext, Crashlytics())
        onReady()
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun logError(throwable: Throwable) {
        Crashlytics.logException(throwable)
    }

    override fun restoreState(state: Bundle) {
        // Each key is applied only if the bundle has it. A bundle without USER_NAME, for example,
        // leaves the Crashlytics user name untouched.
        if (state.containsKey("USER_ID")) {
            Crashlytics.setUserIdentifier(state.getInt("USER_ID").toString())
        }
        if (state.containsKey("USER_NAME")) {
            Crashlytics.setUserName(state.getString("USER_NAME"))
        }
    }

    override fun flush() {

    }

    override fun trackEvent(event: Event) {
        val answers = Answers.getInstance()
        val vkEvent = CustomEvent(event.name)
        for ((k, v) in event.params) {
            // Numbers stay numeric attributes. Any other value is sent as its toString() text, so
            // a Boolean true becomes "true".
            when (v) {
                is Number -> vkEvent.putCustomAttribute(k, v)
                else -> vkEvent.putCustomAttribute(k, v.toString())
            }
        }
        answers.logCustom(vkEvent)
    }

    override fun setUploadInterval(seconds: Int) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

}
