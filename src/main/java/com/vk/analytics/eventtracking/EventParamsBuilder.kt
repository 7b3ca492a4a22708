/*
 * Builds a Bundle of user and tracking parameters through chained calls, where each call writes
 * one fixed key into the shared bundle and returns the same builder; the companion helpers cover
 * the location-only and user-identity cases.
 */
package com.vk.analytics.eventtracking

import android.os.Bundle

class EventParamsBuilder {

    /**
     * Callers receive this bundle itself, so later builder calls also change a bundle that was
     * already handed out.
     */
    val bundle = Bundle()

    fun withUserId(userId: Int): EventParamsBuilder {
        bundle.putInt("USER_ID", userId)
        return this
    }

    fun withUserName(userName: String): EventParamsBuilder {
        bundle.putString("USER_NAME", userName)
        return this
    }

    fun withAppsTrackingEnabled(enabled: Boolean): EventParamsBuilder {
        bundle.putBoolean("APPS_TRACKING_ENABLED", enabled)
        return this
    }

    fun withLocationTrackingEnabled(enabled: Boolean): EventParamsBuilder {
        bundle.putBoolean("LOCATION_TRACKING_ENABLED", enabled)
        return this
    }

    fun withGender(isFemale: Boolean): EventParamsBuilder {
        // Gender is stored as an int, for example withGender(true) puts GENDER=2 and
        // withGender(false) puts GENDER=1.
        bundle.putInt("GENDER", if (isFemale) 2 else 1)
        return this
    }

    fun withAge(age: Int): EventParamsBuilder {
        bundle.putInt("AGE", age)
        return this
    }

    companion object {
        @JvmStatic fun createLocationBundle(trackingEnabled: Boolean): Bundle = EventParamsBuilder().withLocationTrackingEnabled(trackingEnabled).bundle
        @JvmStatic fun createUserBundle(userId: Int, userName: String): Bundle = EventParamsBuilder().withUserId(userId).withUserName(userName).bundle
    }
}
