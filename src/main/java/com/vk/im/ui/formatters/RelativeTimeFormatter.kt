/*
 * Formats a server timestamp in milliseconds as a relative date label, using one of four localized
 * patterns: today, yesterday, this year, or with year. Each call adjusts the time by the server
 * clock difference, finds the start of today on the device, and appends the chosen pattern's
 * output to the caller's StringBuffer. The calendars, Date, FieldPosition and date formats are
 * fields that every call mutates, so calls on one instance must not overlap.
 */
package com.vk.im.ui.formatters

import android.annotation.SuppressLint
import android.content.Context
import com.vk.core.network.ServerTimeDiff
import com.vk.im.ui.R
import java.text.DateFormatSymbols
import java.text.FieldPosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode

@SuppressLint("SimpleDateFormat")
internal class RelativeTimeFormatter(context: Context) {
    private val targetCalendar by lazy(LazyThreadSafetyMode.NONE) { Calendar.getInstance() }
    private val date = Date()
    private val todayCalendar by lazy(LazyThreadSafetyMode.NONE) { Calendar.getInstance() }
    private val fieldPosition = FieldPosition(0)
    private val stringBuffer = StringBuffer()
    /**
     * Swaps month names for the app's short month array. All four patterns share this.
     */
    private val symbols = DateFormatSymbols().apply { months = context.resources.getStringArray(R.array.vkim_months_short) }
    private val formatToday by lazy(LazyThreadSafetyMode.NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_dialogs_list_time_today), symbols)
    }
    private val formatYesterday by lazy(LazyThreadSafetyMode.NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_dialogs_list_time_yesterday), symbols)
    }
    private val formatIgnoreYear by lazy(LazyThreadSafetyMode.NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_dialogs_list_time_this_year), symbols)
    }
    private val formatWithYear by lazy(LazyThreadSafetyMode.NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_dialogs_list_time_etc), symbols)
    }

    fun format(serverTime: Long, buffer: StringBuffer) {
        if (serverTime < 0) throw IllegalArgumentException("serverTime must be >= 0. Given: " + serverTime)

        // toServerTime adds timeDiff (local minus server), so it gives the device-clock time.
        val localTime = ServerTimeDiff.toServerTime(serverTime)
        val currentTime = System.currentTimeMillis()

        // Resets the indices the previous format call left in the shared FieldPosition.
        fieldPosition.beginIndex = 0
        fieldPosition.endIndex = 0
        targetCalendar.timeInMillis = localTime
        date.time = localTime
        val todayCalendar = todayCalendar
        todayCalendar.timeInMillis = currentTime
        // Truncates to midnight that starts today, in the device's default time zone.
        todayCalendar[Calendar.HOUR_OF_DAY] = 0
        todayCalendar[Calendar.MINUTE] = 0
        todayCalendar[Calendar.SECOND] = 0
        todayCalendar[Calendar.MILLISECOND] = 0

        val startOfDay = todayCalendar.timeInMillis
        // Strictly after midnight, so a time exactly at midnight counts as yesterday. Times in the
        // future also count as today.
        val isToday = localTime > startOfDay

        // Only used when isToday is false, so this covers the 24 hours before today's midnight.
        // Example: at 10:00, 23:00 on the previous day is yesterday, while 23:00 two days back
        // falls through to the year check.
        val isYesterday = localTime > startOfDay - ONE_DAY_MS
        // Compares calendar years. Early in a year, messages from the last days of the previous
        // year older than yesterday get the with-year pattern.
        val isSameYear = targetCalendar[Calendar.YEAR] == todayCalendar[Calendar.YEAR]
        when {
            isToday -> formatToday.format(date, buffer, fieldPosition)
            isYesterday -> formatYesterday.format(date, buffer, fieldPosition)
            isSameYear -> formatIgnoreYear.format(date, buffer, fieldPosition)
            else -> formatWithYear.format(date, buffer, fieldPosition)
        }
    }

    companion object {
        /**
         * A fixed 24-hour span in milliseconds, used to step back one day from midnight.
         */
        private val ONE_DAY_MS = TimeUnit.DAYS.toMillis(1)
    }
}
