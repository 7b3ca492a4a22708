package sova.x;

import android.content.Context;

import com.maps.staticmap.DefaultStaticMapUrl;
import com.maps.staticmap.StaticMapUrl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Screen density (dp to pixels), text preparation for display and number formatting.
 */
public final class Density {

    public static float density = 1f;
    public static float scale = 1f;

    private Density() {
    }

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        scale = density;
    }

    public static int dp(float dp) {
        return Math.round(dp * density);
    }

    public static int dpToPx(float dp) {
        return dp(dp);
    }

    /** The text as shown, with emoji. */
    public static CharSequence emojify(CharSequence text) {
        return text;
    }

    public static CharSequence formatText(CharSequence text) {
        return emojify(text);
    }

    public static CharSequence format(CharSequence text) {
        return emojify(text);
    }

    public static CharSequence process(CharSequence text) {
        return emojify(text);
    }

    /** A file's size as a list shows it: 12 300 -> "13 KB", 3 565 158 -> "3.4 MB". */
    public static String formatFileSize(long bytes, android.content.res.Resources res) {
        if (bytes < 1024 * 1024) {
            return ((bytes + 1023) / 1024) + res.getString(R.string.vkim_filesize_kb);
        }
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(bytes / (1024.0 * 1024.0))
                + res.getString(R.string.vkim_filesize_mb);
    }

    /** 999 -> "999", 1 250 -> "1.2K", 3 400 000 -> "3.4M". */
    public static String formatCount(long count) {
        if (count < 1000) return String.valueOf(count);
        if (count < 1000000) return shortNumber(count / 1000.0) + "K";
        return shortNumber(count / 1000000.0) + "M";
    }

    private static String shortNumber(double v) {
        DecimalFormat f = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        f.setRoundingMode(java.math.RoundingMode.DOWN);
        return f.format(v);
    }

    /** Groups thousands: 1234567 -> "1 234 567". */
    /** A unix time (seconds) as the feed shows dates. */
    public static CharSequence formatTimestamp(long seconds) {
        return TimeUtils.formatDate((int) seconds);
    }

    /** The address of a map picture (width x height px) centred on the point. */
    public static String staticMapUrl(double latitude, double longitude, int width, int height) {
        StaticMapUrl map = new DefaultStaticMapUrl();
        map.setLatitude(latitude);
        map.setLongitude(longitude);
        map.setSize(width, height);
        StringBuilder sb = new StringBuilder();
        map.appendUrl(sb);
        return sb.toString();
    }

    public static String formatNumber(int number) {
        return String.format(Locale.US, "%,d", number).replace(',', ' ');
    }

    /** The device language code ("en", "ru" ...). */
    public static String language() {
        return Locale.getDefault().getLanguage();
    }
}
