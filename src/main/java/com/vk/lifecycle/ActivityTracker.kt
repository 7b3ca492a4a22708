/*
 * Follows activity lifecycles app-wide once register gets the Application. It keeps counts of
 * created and resumed activities, weak references to the last created and current resumed
 * activity, and a foreground flag. Activity listeners get onResumed when the app turns foreground,
 * onIdle when no activity is resumed one second after a pause, and onStopped when the created
 * count drops to zero. Tick listeners get the time on every resume and onTickEnd at idle.
 * Lifecycle callbacks and the main-looper handler both run on the main thread, which all state
 * here relies on.
 */
package com.vk.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

object ActivityTracker {

    /**
     * Created minus destroyed activities.
     */
    private var activityCount = 0
    /**
     * Resumed minus paused activities. It is briefly 0 between one activity's pause and the next
     * one's resume.
     */
    private var resumedCount = 0

    /**
     * Set on resume but cleared only by PauseCheckTask, so it stays true for up to a second after
     * the last pause.
     */
    private var foreground: Boolean = false

    /**
     * Weak references keep the tracker from holding a finished activity in memory.
     */
    private var lastActivity = WeakReference<Activity>(null)

    private val listeners = ArrayList<ActivityListener>()

    private val tickListeners = ArrayList<TickListener>()

    private var currentActivity = WeakReference<Activity>(null)

    /** The resumed activity, or null while none is. */
    @JvmStatic
    fun currentActivity(): Activity? = currentActivity.get()

    @JvmStatic
    fun isInForeground(): Boolean = foreground

    /** Ticks with the time on every activity resume; the tick ends when the app goes idle. */
    interface TickListener {
        fun onTick(timeMs: Long)
        fun onTickEnd(timeMs: Long)
    }

    @JvmStatic
    fun addListener(listener: TickListener) {
        tickListeners.add(listener)
    }

    @JvmStatic
    fun addListener(listener: ActivityListener) {
        listeners.add(listener)

        // A listener added while foreground gets onResumed with the last created activity, which
        // need not be the one now resumed.
        if (foreground) {
            val activity = lastActivity.get()
            if (activity != null) {
                listener.onResumed(activity)
            }
        }
    }

    interface ActivityListener {
        fun onResumed(activity: Activity)
        fun onStopped()
        fun onIdle()
    }

    @JvmStatic
    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {
                // onStopped fires when the last activity is destroyed, not when it is stopped.
                activityCount--

                if (activityCount == 0) {
                    for (listener in listeners) {
                        listener.onStopped()
                    }
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activityCount++
                lastActivity = WeakReference(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                // True when the app was not foreground before this resume. For example, A pauses
                // and B resumes within a second: foreground is still true, so no onResumed fires.
                val wasForeground = !foreground
                resumedCount++
                foreground = resumedCount > 0
                currentActivity = WeakReference(activity)
                for (listener in tickListeners) {
                    listener.onTick(System.currentTimeMillis())
                }

                if (wasForeground) {
                    for (listener in listeners) {
                        listener.onResumed(activity)
                    }
                }
            }

            override fun onActivityPaused(activity: Activity) {
                // foreground is left as is here; PauseCheckTask decides it later.
                resumedCount--
                if (currentActivity.get() === activity) {
                    currentActivity = WeakReference<Activity>(null)
                }
                // The same runnable is posted on every pause, and each post runs.
                mainHandler.postDelayed(PauseCheckTask, 1000)
            }

        })
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    // Runs a moment after a pause to see whether another activity was resumed in the meantime.
    private object PauseCheckTask : Runnable {
        override fun run() {
            // For example, A pauses and B resumes 200 ms later: resumedCount is 1 at this check,
            // so the app stays foreground and no idle is sent.
            foreground = resumedCount > 0
            if (!foreground) {
                for (listener in listeners) {
                    listener.onIdle()
                }
                for (listener in tickListeners) {
                    listener.onTickEnd(System.currentTimeMillis())
                }
            }
        }
    }
}
