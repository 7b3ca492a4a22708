package sova.im

import android.content.Context
import com.vk.core.util.AppContextHolder

/**
 * The per-dialog switch for message notifications; dialogs are notified unless switched off.
 */
object DialogNotifications {
    private const val PREFS = "dialog_notifications"

    @JvmStatic
    fun isEnabled(dialogId: Int): Boolean =
            AppContextHolder.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(dialogId.toString(), true)
}
