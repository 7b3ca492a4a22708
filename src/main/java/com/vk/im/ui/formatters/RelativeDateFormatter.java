/*
 * Prepares three "do not disturb until" date formats and two Calendars plus a Date, all built once
 * from a Context's resources in the constructor. The three formats share one DateFormatSymbols
 * whose short and full month names come from string arrays, so month text follows the app's
 * resources and not the platform locale. The pattern for each format is also a resource string,
 * one each for today, tomorrow and any other day.
 */
package com.vk.im.ui.formatters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.vk.im.ui.ResourceIds;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the calendars and "do not disturb until" date formats built from localized month names.
 */

public final class RelativeDateFormatter {

    private final Calendar calendar;
    private final Calendar secondCalendar;
    private final Date date;
    private final SimpleDateFormat untilTodayFormat;
    private final SimpleDateFormat untilTomorrowFormat;
    private final SimpleDateFormat untilOtherFormat;

    /**
     * The lint suppression covers constructing SimpleDateFormat without an explicit Locale, since
     * the month names are supplied through the symbols instead.
     */
    @SuppressLint("SimpleDateFormat")
    public RelativeDateFormatter(Context context) {
        // A null context fails here with IllegalArgumentException instead of a
        // NullPointerException from getResources.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        Resources resources = context.getResources();

        this.calendar = Calendar.getInstance();
        this.secondCalendar = Calendar.getInstance();
        this.date = new Date();

        // The symbols start from the default locale, and only the month arrays are replaced, so
        // weekday and AM/PM names stay locale-provided.
        DateFormatSymbols symbols = new DateFormatSymbols();
        symbols.setShortMonths(resources.getStringArray(ResourceIds.ArrayIds.vkim_months_short));
        symbols.setMonths(resources.getStringArray(ResourceIds.ArrayIds.vkim_months_full_dep));

        String fmtUntilToday = resources.getString(ResourceIds.StringIds.vkim_chat_settings_notifications_dnd_until_today);
        String fmtUntilTomorrow = resources.getString(ResourceIds.StringIds.vkim_chat_settings_notifications_dnd_until_tomorrow);
        String fmtUntilOther = resources.getString(ResourceIds.StringIds.vkim_chat_settings_notifications_dnd_until_etc);

        // A malformed pattern makes SimpleDateFormat throw IllegalArgumentException, which aborts
        // construction. SimpleDateFormat is not thread-safe, so sharing one instance across
        // threads needs outside locking.
        untilTodayFormat = new SimpleDateFormat(fmtUntilToday, symbols);
        untilTomorrowFormat = new SimpleDateFormat(fmtUntilTomorrow, symbols);
        untilOtherFormat = new SimpleDateFormat(fmtUntilOther, symbols);
    }
}
