/*
 * Helpers for push notifications: whether the app may post them, opening the system notification
 * settings, a one-second rate check, the launcher badge and cancelling a notification by tag.
 * isRecentlyNotified compares against the same AppPreferences timestamp that markNotified writes,
 * so it only reflects times recorded through markNotified.
 */
package com.vk.pushes.dispatch

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.support.v4.app.NotificationManagerCompat

import com.vk.core.util.AppPreferences
import com.vk.core.util.IntentUtils
import com.vk.core.util.ToastUtils

import java.util.concurrent.TimeUnit

import me.leolin.shortcutbadger.ShortcutBadger

import sova.x.R

object NotificationUtils2 {

    fun areNotificationsEnabled2(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun openAppNotificationSettings(context: Context) {
        // From Lollipop on, the per-app notification settings screen is requested, with the
        // package under both the older extra keys and the provider key. Earlier versions open the
        // general app details screen through a package: URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent().apply {
                action = "android.settings.APP_NOTIFICATION_SETTINGS"
                putExtra("app_package", context.packageName)
                putExtra("app_uid", context.applicationInfo.uid)
                putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            }
        } else {
            Intent().apply {
                action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                addCategory(Intent.CATEGORY_DEFAULT)
                data = Uri.parse("package:${context.packageName}")
            }
        }

        val errorMsg = context.getString(R.string.error)
        // Checking resolvability first means a device without this settings screen gets an error
        // toast instead of startActivity failing.
        if (IntentUtils.isResolvable(context, intent)) {
            context.startActivity(intent)
        } else {
            ToastUtils.showToast(errorMsg)
        }
    }

    fun isSupportedOnDevice(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                !Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)
    }

    /**
     * Whether the previous notification was shown less than a second ago.
     */
    fun isRecentlyNotified(): Boolean {
        // Example: a mark 400 ms ago gives 400 < 1000, so true; 1500 ms ago gives false. A stored
        // time in the future gives a negative difference and also counts as recent.
        val lastNotifyTime = System.currentTimeMillis() - AppPreferences.getLastNotificationTimestamp()
        return lastNotifyTime < TimeUnit.SECONDS.toMillis(1L)
    }

    fun markNotified() {
        AppPreferences.setLastNotificationTimestamp(System.currentTimeMillis())
    }


    fun updateBadgeCount(context: Context, count: Int) {
        val defSettings = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference defaults to true when absent, so the badge is updated unless the user
        // turned it off.
        if (defSettings.getBoolean("notifyShortcutBadge", true)) {
            ShortcutBadger.applyCount(context, count)
        }
    }

    fun closeSystemDialogs(context: Context) {
        val closeDialog = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        context.sendBroadcast(closeDialog)
    }

    fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun cancelNotification(context: Context, tag: String) {
        // Uses the fixed id 1, so only a notification posted with this tag and id 1 is removed.
        getNotificationManager(context).cancel(tag, 1)
    }

}
