package sova.x;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.vk.core.util.AppContextHolder;

import java.util.Calendar;

/**
 * Unix times (seconds) as the app shows them, and the current time.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The current unix time in seconds. */
    public static int getCurrentTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static int now() {
        return getCurrentTime();
    }

    public static int serverTimeSeconds() {
        return getCurrentTime();
    }

    /** How far the server's clock is ahead of this device's, in seconds. */
    public static int serverOffsetSeconds() {
        return 0;
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Today and yesterday as words with the time, other days of this year without the year, older
     * days with it; with a time for the last two days only when shortForm is false.
     */
    public static String formatDate(int time, boolean shortForm) {
        Context c = AppContextHolder.appContext;
        long ms = time * 1000L;
        if (DateUtils.isToday(ms) || DateUtils.isToday(ms + DateUtils.DAY_IN_MILLIS)) {
            CharSequence day = DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
            return shortForm ? day.toString() : day + " " + DateUtils.formatDateTime(c, ms, DateUtils.FORMAT_SHOW_TIME);
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        if (then.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) flags |= DateUtils.FORMAT_SHOW_YEAR;
        else if (!shortForm) flags |= DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(c, ms, flags);
    }

    public static String formatDate(int time) {
        return formatDate(time, false);
    }

    public static String formatDate(int time, Resources resources) {
        return formatDate(time, false);
    }

    public static String formatDate(int time, Context context) {
        return formatDate(time, false);
    }

    /** "5 minutes ago", "2 hours ago" ... */
    public static String formatRelativeDate(int time, Context context) {
        return DateUtils.getRelativeTimeSpanString(time * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** The time of day for today, else the date (formatDate in its short form). */
    public static String formatTime(int time, boolean shortForm) {
        long ms = time * 1000L;
        if (DateUtils.isToday(ms)) return DateUtils.formatDateTime(AppContextHolder.appContext, ms, DateUtils.FORMAT_SHOW_TIME);
        return formatDate(time, shortForm);
    }

    public static String formatTime(int time, Resources resources) {
        return formatTime(time, true);
    }

    /** The full date with the year: "March 5, 2019". */
    public static String langDate(int time) {
        return DateUtils.formatDateTime(AppContextHolder.appContext, time * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** "1:05", "1:02:03" for a number of seconds. */
    public static String formatDuration(int seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    /** Full years since the birthday (month 1..12). */
    public static int getAge(int day, int month, int year) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        int m = now.get(Calendar.MONTH) + 1;
        if (m < month || (m == month && now.get(Calendar.DAY_OF_MONTH) < day)) age--;
        return age;
    }
}
