package com.vk.analytics

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

/**
 * The object keeps an application Context in a static field, which triggers this lint warning.
 */
@SuppressLint("StaticFieldLeak")
object HockeyAppHelper {
    private var appContext: Context? = null
    private lateinit var prefs: LivePresenter2

    /**
     * Volatile so a setEnabled call from another thread is seen here.
     */
    @Volatile
    private var enabled: Boolean = false

    fun init(context: Context) {
        prefs = LivePresenter2.instance()
        prefs.init(context)
        // stored preferences from another version are dropped
        if (prefs.getInt("version", 0) != 5) {
            prefs.clear()
        }
        appContext = context
    }

    fun setEnabled(enabled: Boolean) {
        HockeyAppHelper.enabled = enabled
    }

    fun checkUpdatesAndCrashes(activity: Activity) {
        if (!enabled) {
            return
        }
        net.hockeyapp.android.l.a(activity)
        net.hockeyapp.android.b_2.a(activity)
        // Cleared after one run, so the checks run at most once per setEnabled(true).
        enabled = false
    }
}
