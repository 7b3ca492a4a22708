/*
 * Formats a message timestamp into a caller's buffer with one of four patterns. The pattern is
 * picked by comparing the timestamp with the current time from ServerTimeDiff: same day,
 * yesterday, same year, or older. The calendars, Date, FieldPosition and formatters are shared
 * mutable fields, created lazily without locking, so one instance must be used from one thread at
 * a time.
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
class MsgListDateFormatter(context: Context) {

    private val nowCalendar by lazy(NONE) { Calendar.getInstance() }
    private val tempCalendar by lazy(NONE) { Calendar.getInstance() }
    private val date = Date(0)
    private val fieldPosition = FieldPosition(0)
    private val buffer = StringBuffer()

    /**
     * Month names come from a resource array, so every formatter built from these symbols shows
     * them instead of the locale defaults.
     */
    private val symbols = DateFormatSymbols().apply {
        months = context.resources.getStringArray(R.array.vkim_months_full_dep)
    }

    private val dfToday: SimpleDateFormat by lazy(NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_msg_list_time_today), symbols)
    }

    private val dfYesterday: SimpleDateFormat by lazy(NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_msg_list_time_yesterday), symbols)
    }

    private val dfThisYear: SimpleDateFormat by lazy(NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_msg_list_time_this_year), symbols)
    }

    private val dfWithYear: SimpleDateFormat by lazy(NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_msg_list_time_etc), symbols)
    }

    /**
     * Appends to dest without clearing it. The checks run from narrowest to widest, so a time
     * today never reaches the yesterday or same-year branches.
     */
    fun format(timeMs: Long, dest: StringBuffer) {
        nowCalendar.timeInMillis = ServerTimeDiff.getLocalTime()
        tempCalendar.timeInMillis = timeMs
        date.time = timeMs
        when {
            DateUtils.isSameDay(nowCalendar, tempCalendar) -> {
                dfToday.format(date, dest, fieldPosition)
            }
            DateUtils.isYesterday(nowCalendar, tempCalendar) -> {
                dfYesterday.format(date, dest, fieldPosition)
            }
            DateUtils.isSameYear(nowCalendar, tempCalendar) -> {
                dfThisYear.format(date, dest, fieldPosition)
            }
            else -> {
                dfWithYear.format(date, dest, fieldPosition)
            }
        }
    }
}
