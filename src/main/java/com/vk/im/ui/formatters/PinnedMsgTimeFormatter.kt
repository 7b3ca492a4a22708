/*
 * Formats a pinned message's time with one of four patterns from string resources. The pattern is
 * chosen by how the time relates to the current time: same day, previous day, same year, or older.
 * The calendars, the Date, the FieldPosition and the StringBuffer are reused on every call and
 * overwritten each time, so calls must not run at the same time on different threads.
 */
package com.vk.im.ui.formatters

import android.annotation.SuppressLint
import android.content.Context
import com.vk.core.datetime.DateUtils
import com.vk.core.network.ServerTimeDiff
import com.vk.im.ui.R
import java.text.DateFormatSymbols
import java.text.FieldPosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.LazyThreadSafetyMode.NONE

@SuppressLint("SimpleDateFormat")
class PinnedMsgTimeFormatter(context: Context) {
    private val nowCalendar by lazy(NONE) { Calendar.getInstance() }
    private val tempCalendar by lazy(NONE) { Calendar.getInstance() }
    private val date = Date(0)
    private val fieldPosition = FieldPosition(0)
    private val dfTodayAt: SimpleDateFormat by lazy {
        SimpleDateFormat(
            context.getString(R.string.vkim_pinned_msg_time_today),
            symbols
        )
    }
    private val dfYesterdayAt: SimpleDateFormat by lazy {
        SimpleDateFormat(
            context.getString(R.string.vkim_pinned_msg_time_yesterday),
            symbols
        )
    }
    private val dfThisYear: SimpleDateFormat by lazy {
        SimpleDateFormat(
            context.getString(R.string.vkim_pinned_msg_time_this_year),
            symbols
        )
    }
    private val dfWithYear: SimpleDateFormat by lazy {
        SimpleDateFormat(
            context.getString(R.string.vkim_pinned_msg_time_etc),
            symbols
        )
    }

    private val buffer = StringBuffer()
    /**
     * Replaces the short and full month names with resource arrays. It is declared after the
     * pattern lazies, but they read it only on the first format call, after construction has set
     * it.
     */
    private val symbols: DateFormatSymbols = DateFormatSymbols().apply {
        shortMonths = context.resources.getStringArray(R.array.vkim_months_short)
        months = context.resources.getStringArray(R.array.vkim_months_full_dep)
    }

    fun format(localTime: Long): String {
        // Cleared first because SimpleDateFormat.format appends into the buffer rather than
        // replacing its contents.
        buffer.setLength(0)
        val buffer = buffer
        val nowCalendar = nowCalendar.apply {
            timeInMillis = ServerTimeDiff.getLocalTime()
        }
        val tempCalendar = tempCalendar.apply {
            timeInMillis = localTime
        }
        date.time = localTime
        // The checks run in order, so a time that passes both isYesterday and isSameYear gets the
        // yesterday pattern.
        when {
            DateUtils.isSameDay(
                nowCalendar,
                tempCalendar
            ) -> dfTodayAt.format(date, buffer, fieldPosition)
            DateUtils.isYesterday(
                nowCalendar,
                tempCalendar
            ) -> dfYesterdayAt.format(date, buffer, fieldPosition)
            DateUtils.isSameYear(
                nowCalendar,
                tempCalendar
            ) -> dfThisYear.format(date, buffer, fieldPosition)
            else -> dfWithYear.format(date, buffer, fieldPosition)
        }
        return this.buffer.toString()
    }
}
