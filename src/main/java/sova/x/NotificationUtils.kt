package sova.x

import android.content.Context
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
}
