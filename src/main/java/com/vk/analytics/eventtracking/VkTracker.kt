/*
 * Fans every call out to the registered listeners in the order they were added, so VkTracker is
 * itself one listener that stands for all of them. start() must come first: it sets up
 * EventTracker with the USER_ID from the bundle, marks the tracker started, starts each listener
 * and hooks resume and pause of every activity. Until then, events skip the frequency checks and
 * go straight to the listeners. Errors always go to every listener.
 */
package com.vk.analytics.eventtracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands events and errors to every added [AnalyticsListener]. Events whose [Event.LogType] limits how
 * often they are sent go through [EventTracker] first, once the tracker is started.
 */
object VkTracker : AnalyticsListener {

    @JvmField
    val instance: VkTracker = this

    val autoInstance: VkTracker get() = this

    /**
     * Copy-on-write, so a tracker added from another thread while events are being sent does not
     * disturb the ongoing iteration.
     */
    private val trackers = CopyOnWriteArrayList<AnalyticsListener>()
    /**
     * Volatile so that a trackEvent on another thread sees the switch that start() makes.
     */
    @Volatile private var started = false

    @JvmStatic
    fun isDisabled(): Boolean = false

    @JvmStatic
    fun addTracker(tracker: AnalyticsListener) {
        // Adding the same listener again leaves the list as it is.
        if (!trackers.contains(tracker)) trackers.add(tracker)
    }

    override fun getTrackerName() = "VkTracker"

    /** Starts every tracker with the user's params (see EventParamsBuilder) and follows the activities. */
    @JvmStatic
    fun start(app: Application, params: Bundle) = start(app, params) {}

    override fun start(application: Application, bundle: Bundle, callback: () -> Unit) {
        // EventTracker is set up before started turns true, so no frequency-limited event reaches
        // it without a user id; a bundle without USER_ID gives 0.
        EventTracker.init(application, bundle.getInt("USER_ID"))
        started = true
        for (tracker in trackers) {
            tracker.start(application, bundle) {}
        }
        // The caller's callback runs once all listeners have been started; the listeners
        // themselves get an empty one.
        callback()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = this@VkTracker.onActivityResumed(activity)
            override fun onActivityPaused(activity: Activity) = this@VkTracker.onActivityPaused(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun onActivityResumed(activity: Activity) = trackers.forEach { it.onActivityResumed(activity) }

    override fun onActivityPaused(activity: Activity) = trackers.forEach { it.onActivityPaused(activity) }

    override fun restoreState(savedInstanceState: Bundle) = trackers.forEach { it.restoreState(savedInstanceState) }

    override fun setSessionTimeout(sessionTimeout: Int) = trackers.forEach { it.setSessionTimeout(sessionTimeout) }

    override fun setUploadInterval(uploadInterval: Int) = trackers.forEach { it.setUploadInterval(uploadInterval) }

    override fun flush() = trackers.forEach { it.flush() }

    /** New user params (e.g. a changed setting) for every tracker. */
    @JvmStatic
    fun track(params: Bundle) = restoreState(params)

    override fun trackEvent(event: Event) {
        // Before start(), every event is dispatched at once, whatever its LogType.
        if (!started) {
            dispatch(event)
            return
        }
        // For a limited type, EventTracker gets the event and the dispatch as a lambda and decides
        // whether to run it; e.g. a ONCE_PER_DAY event goes to trackEventForDate.
        when (event.logType) {
            Event.LogType.ONCE -> EventTracker.trackEvent(event) { dispatch(event) }
            Event.LogType.ONCE_PER_SESSION -> EventTracker.trackEventForSession(event) { dispatch(event) }
            Event.LogType.ONCE_PER_VERSION -> EventTracker.trackEventForVersion(event) { dispatch(event) }
            Event.LogType.ONCE_PER_DAY -> EventTracker.trackEventForDate(event) { dispatch(event) }
            Event.LogType.DEFAULT -> dispatch(event)
        }
    }

    private fun dispatch(event: Event) {
        trackers.forEach {
            // An event's trackers list filters by simple class name: ["FabricCrashTracker"]
            // reaches only that listener, and an empty list reaches all of them.
            if (event.trackers.isEmpty() || event.trackers.contains(it.javaClass.simpleName)) it.trackEvent(event)
        }
    }

    @JvmStatic
    fun track(event: Event) = trackEvent(event)

    @JvmStatic
    fun trackEvent(name: String) = trackEvent(Event.Builder().name(name).build())

    @JvmStatic
    fun trackEvent(name: String, key: String, value: Any?) = trackEvent(Event.Builder().name(name).addParam(key, value).build())

    @JvmStatic
    fun log(name: String) = trackEvent(name)

    @JvmStatic
    fun logEvent(name: String) = trackEvent(name)

    @JvmStatic
    fun logException(throwable: Throwable) {
        // Errors skip the LogType checks and the per-event tracker filter.
        trackers.forEach { it.logError(throwable) }
    }

    override fun logError(throwable: Throwable) = logException(throwable)

    @JvmStatic
    fun trackException(throwable: Throwable) = logException(throwable)

    @JvmStatic
    fun trackThrowable(throwable: Throwable) = logException(throwable)

    @JvmStatic
    fun trackError(throwable: Throwable) = logException(throwable)

    @JvmStatic
    fun trackNonFatalError(message: String) = logException(Exception(message))
}
