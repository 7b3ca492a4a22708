package sova.x.audio.player;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;

/**
 * The player's stored values: when the statistics of music played in the background while
 * signed out were last sent (MusicStats sends them once a day).
 */
public final class AudioPlayer {
    private static final String KEY_BACKGROUND_STATS_TIME = "audio_background_stats_time";
    private static long lastBackgroundStatsTime;

    private AudioPlayer() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext);
    }

    /** Reads the stored values again. */
    public static void refresh() {
        lastBackgroundStatsTime = prefs().getLong(KEY_BACKGROUND_STATS_TIME, 0L);
    }

    public static long getLastBackgroundStatsTime() {
        return lastBackgroundStatsTime;
    }

    public static void setLastBackgroundStatsTime(long time) {
        lastBackgroundStatsTime = time;
        prefs().edit().putLong(KEY_BACKGROUND_STATS_TIME, time).apply();
    }
}
