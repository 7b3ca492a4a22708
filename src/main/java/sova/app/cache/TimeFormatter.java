package sova.app.cache;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.vk.core.util.AppContextHolder;
import com.vk.quality.QualityPolicy;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import sova.api.VideoFile;
import sova.app.utils.ActivityUtils;

/**
 * The video player's time labels and its stored choices: the quality picked per connection type
 * and whether the fast-seek tip was shown. Quality levels: 2 = 240p ... 5 = 720p ... 8 = 2160p.
 */
public final class TimeFormatter {
    private static final String KEY_QUALITY = "video_quality_";
    private static final String KEY_FAST_SEEK_TIP = "video_fast_seek_tip_shown";
    private static final String KEY_ENABLED = "video_autoplay";
    /** The quality index of an adaptive (HLS) stream. */
    public static final int QUALITY_STREAM = -2;

    private TimeFormatter() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext);
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** The digit that is widest in this paint, so a label sized with it fits every time. */
    public static int getWidestDigit(Paint paint) {
        int widest = 0;
        float width = 0;
        for (int d = 0; d <= 9; d++) {
            float w = paint.measureText(Integer.toString(d));
            if (w > width) {
                width = w;
                widest = d;
            }
        }
        return widest;
    }

    /** The highest quality level worth offering on this screen: its longer side in pixels. */
    public static int getMaxVideoQuality() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int side = Math.max(metrics.widthPixels, metrics.heightPixels);
        if (side >= 3840) return 8;
        if (side >= 2560) return 7;
        if (side >= 1920) return 6;
        if (side >= 1280) return 5;
        if (side >= 854) return 4;
        return 3;
    }

    public static void saveVideoQuality(int quality, String connectionType) {
        prefs().edit().putInt(KEY_QUALITY + connectionType, quality).apply();
    }

    public static boolean isFastSeekTooltipShown() {
        return prefs().getBoolean(KEY_FAST_SEEK_TIP, false);
    }

    public static void markFastSeekTooltipShown() {
        prefs().edit().putBoolean(KEY_FAST_SEEK_TIP, true).apply();
    }

    /** Videos in lists may load and start on their own (the player's cache and auto play). */
    public static boolean isEnabled() {
        return prefs().getBoolean(KEY_ENABLED, true);
    }

    /** The file of a quality level, the stream for QUALITY_STREAM; null when the video has none. */
    public static String getUrl(VideoFile video, int quality) {
        switch (quality) {
            case QUALITY_STREAM: return video.hls;
            case 2: return video.url240;
            case 3: return video.url360;
            case 4: return video.url480;
            case 5: return video.url720;
            case 6: return video.url1080;
            case 7: return video.url1440;
            case 8: return video.url2160;
            default: return video.url;
        }
    }

    /**
     * The stream when the policy prefers it and the video has one (a stream is not cached:
     * preferCache goes false); else the quality saved for this connection, or the best file the
     * screen takes, stepping down to one the video has; -1 (the default file) when none fits.
     */
    public static int chooseQuality(VideoFile video, AtomicBoolean preferCache, QualityPolicy policy) {
        if (policy.preferStream && video.hasHls()) {
            preferCache.set(false);
            return QUALITY_STREAM;
        }
        int saved = prefs().getInt(KEY_QUALITY + ActivityUtils.getConnectionType(), -1);
        int max = saved > 0 ? Math.min(saved, policy.maxQuality) : policy.maxQuality;
        for (int q = max; q >= 2; q--) {
            if (getUrl(video, q) != null) {
                return q;
            }
        }
        return -1;
    }
}
