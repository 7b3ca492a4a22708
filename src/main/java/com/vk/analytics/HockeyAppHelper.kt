/*
 * Registers the HockeyApp update and crash managers once for each time the helper is armed.
 * setEnabled arms a flag. The next checkUpdatesAndCrashes call registers both managers for its
 * activity and then disarms the flag.
 */
package com.vk.analytics

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

@SuppressLint("StaticFieldLeak")
object HockeyAppHelper {
    @JvmField
    val instance = this

    private var appContext: Context? = null
    private lateinit var prefs: LivePresenter2

    /**
     * Volatile, so a flag set on one thread is seen by a checkUpdatesAndCrashes call on another
     * thread.
     */
    @Volatile
    private var enabled: Boolean = false

    @JvmStatic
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
        net.hockeyapp.android.UpdateManager.register(activity)
        net.hockeyapp.android.CrashManager.register(activity)
        // Cleared after registering, so later calls return early until setEnabled(true) is called
        // again.
        enabled = false
    }
}
