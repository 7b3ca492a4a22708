/*
 * Wraps the app's default SharedPreferences so that a few timestamps and a device id read and
 * write as typed properties. Each access looks the preferences up again through the context. Every
 * write goes through an editor with apply, so later reads in the same process see the new value
 * while saving to disk finishes in the background. The keys live in the private companion object.
 */
package sova.x

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PrefsStore(private val context: Context) {

    /**
     * This is a getter, so each read or write fetches the default preferences through the context
     * instead of holding a field.
     */
    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    private fun putLongPref(key: String, value: Long) {
        // apply updates memory at once and saves in the background, so no result or error comes
        // back to the caller.
        prefs.edit().putLong(key, value).apply()
    }

    // Missing keys always read as 0; defaultValue is not used.
    private fun getLongPref(
        key: String, defaultValue: Long
    ) : Long {
        return prefs.getLong(key, 0L)
    }

    var latestAppLaunchTime: Long
        set(value) = putLongPref(PrefConstants.KEY_LATEST_APP_LAUNCH_TIME, value)
        get() = getLongPref(PrefConstants.KEY_LATEST_APP_LAUNCH_TIME,
            PrefConstants.DEFAULT_VALUE_LONG)

    var latestFcmMsgReceiveTime: Long
        set(value) = putLongPref(PrefConstants.KEY_LATEST_FCM_MSG_RECEIVE_TIME, value)
        get() = getLongPref(PrefConstants.KEY_LATEST_FCM_MSG_RECEIVE_TIME,
            PrefConstants.DEFAULT_VALUE_LONG)

    var systemDeviceId: String
        set(value) {
            prefs.edit().putString(PrefConstants.KEY_SYSTEM_DEVICE_ID, value).apply()
        }
        get() {
            // A missing key returns the given default instead of null, so the non-null assertion
            // holds for an absent key.
            return prefs.getString(PrefConstants.KEY_SYSTEM_DEVICE_ID, "")!!
        }

    var latestImBgSyncTime: Long
        set(value) = putLongPref(PrefConstants.KEY_LATEST_IM_BG_SYNC_TIME, value)
        get() = getLongPref(PrefConstants.KEY_LATEST_IM_BG_SYNC_TIME,
            PrefConstants.DEFAULT_VALUE_LONG)

    var latestUserPresent: Long
        set(value) = putLongPref(PrefConstants.KEY_LATEST_USER_PRESENT, value)
        get() = getLongPref(PrefConstants.KEY_LATEST_USER_PRESENT,
            PrefConstants.DEFAULT_VALUE_LONG)

    private companion object PrefConstants {
        const val KEY_SYSTEM_DEVICE_ID = "system_device_id"
        const val KEY_LATEST_APP_LAUNCH_TIME = "latest_app_launch_time"
        const val KEY_LATEST_FCM_MSG_RECEIVE_TIME = "latest_fcm_msg_receive_time"
        const val KEY_LATEST_IM_BG_SYNC_TIME = "latest_im_bg_sync_time"
        const val KEY_LATEST_USER_PRESENT = "latest_user_present"
        const val DEFAULT_VALUE_LONG = 0L
    }

}
