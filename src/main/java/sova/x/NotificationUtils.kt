package sova.x

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.preference.PreferenceManager

/**
 * The user's switches for message notifications, per kind of dialog, kept in the default preferences
 * ("notify" + type name, and + "Sound" for the sound); both are on until the user turns them off.
 */
object NotificationUtils {

    enum class Type {
        PrivateMessages,
        ChatMessages
    }

    @JvmStatic
    fun isEnabled(context: Context, type: Type): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify" + type.name, true)

    @JvmStatic
    fun isSoundEnabled(context: Context, type: Type): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify" + type.name + "Sound", true)

    /** Makes the notification channel [id], shown as [name], when it is not there yet (Android 8 on). */
    @JvmStatic
    fun ensureChannel(nm: NotificationManager, id: String, name: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(id) == null) {
            nm.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
    }
}
