/*
 * Saves the user's choice about tracking installed apps in the default shared preferences, reports
 * that choice to the analytics tracker, and answers whether tracking is on. The send callback
 * records when the last successful send happened. The settings request treats any response as
 * success. The saved choice counts only while the current session is authorized.
 */
package com.vk.common

import android.content.Context
import android.support.v7.preference.PreferenceManager
import com.vk.analytics.eventtracking.EventParamsBuilder
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.preference.Preference
import sova.api.ApiCallback
import sova.api.ApiRequest2
import sova.x.auth.AuthSession
import org.json.JSONObject

object InstalledAppsTracker {

    private val trackedPackages = listOf("com.vkontakte.android", "com.instagram.android", "com.facebook.katana", "com.facebook.orca")

    class InstalledAppsSendTask : ApiCallback<Any>() {
        override fun success() {
            // Stores the wall-clock time in milliseconds, under its own preference group, so that
            // the next send can be timed from the last one that succeeded.
            Preference.putLong("InstalledAppsTracker", "last_sent_apps", System.currentTimeMillis())
        }
    }

    fun onAttach(context: Context) {
    }

    @JvmStatic
    fun sendTrackingSetting(context: Context, enabled: Boolean) {
        // apply() writes in the background, and this is the same key that isTrackingEnabled reads
        // back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("trackInstalledApps", enabled).apply()
        VkTracker.instance.track(EventParamsBuilder().withAppsTrackingEnabled(enabled).bundle)
    }

    @JvmStatic
    fun isAuthorized() = AuthSession.getCurrent().isAuthorized()
    /**
     * Tracking defaults to on when no preference was ever saved, but counts only while
     * AuthSession.getCurrent().isAuthorized() is true.
     */
    fun isTrackingEnabled(context: Context) = AuthSession.getCurrent().isAuthorized() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("trackInstalledApps", true)

    class InstalledAppsSettingsRequest constructor(apiMethod: String?) : ApiRequest2<Boolean>(apiMethod) {
        // Every response, even a null one, parses to true, so a result only means the call came
        // back.
        override fun parse(r: JSONObject?): Any = true
    }
}
