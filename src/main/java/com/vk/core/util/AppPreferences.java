/*
 * Static accessors for named keys in two Preference stores. "default_prefs" holds the article
 * tooltip flag, the away token and doze-mode timestamps; "notifications_prefs" holds notification
 * timing, the do-not-disturb end and an id counter.
 */
package com.vk.core.util;

import com.vk.core.preference.Preference;
import sova.x.TimeUtils;

public final class AppPreferences {
    public static boolean isArticleTooltipShown() {
        return Preference.getBoolean("default_prefs", "article_tooltip_shown");
    }

    public static void markArticleTooltipShown() {
        Preference.putBoolean("default_prefs", "article_tooltip_shown", true);
    }

    public static String getAwayToken() {
        return Preference.getString("default_prefs", "get_away_token");
    }

    public static long getDozeModeOnTimestamp() {
        return Preference.getLong("default_prefs", "doze_mode_on_ts");
    }

    public static long getDozeModeOffTimestamp() {
        return Preference.getLong("default_prefs", "doze_mode_of_ts");
    }

    public static void saveDozeModeTimestamp(boolean isDozeModeOn) {
        // Stamps the current time under the on key or the off key, depending on the flag.
        Preference.putLong("default_prefs", isDozeModeOn ? "doze_mode_on_ts" : "doze_mode_of_ts", TimeUtils.getCurrentTime());
    }

    public static long getLastNotificationTimestamp() {
        return Preference.getLong("notifications_prefs", "last_notification_timestamp");
    }

    public static void setLastNotificationTimestamp(long timestamp) {
        Preference.putLong("notifications_prefs", "last_notification_timestamp", timestamp);
    }

    public static long getDndEnd() {
        return Preference.getLong("notifications_prefs", "dnd_end");
    }

    public static void setDndEnd(long dndEnd) {
        Preference.putLong("notifications_prefs", "dnd_end", dndEnd);
    }

    /**
     * Hands out increasing ids. If the stored counter is 0 it is read as 1, so 1 is returned and 2
     * is stored; the next call returns 2 and stores 3. The int cast keeps only the low 32 bits.
     */
    public static int nextNotificationId() {
        long id = Preference.getLong("notifications_prefs", "notifications_unique_id");
        if (id == 0) {
            id++;
        }

        Preference.putLong("notifications_prefs", "notifications_unique_id", id + 1);

        return (int) id;
    }
}
