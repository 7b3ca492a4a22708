/*
 * Formats a forwarded message's timestamp with one of four patterns from string resources, chosen
 * by how the time relates to now: same day, yesterday, same year, or any other year. Month names
 * come from app arrays, not the locale's. The calendars, Date, FieldPosition and StringBuffer are
 * reused across calls, and the lazy values are not synchronized. An instance therefore must not be
 * used by overlapping calls.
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

/** The time of a forwarded message, as FwdMsgPart shows it. */
@SuppressLint("SimpleDateFormat")
class MsgFwdTimeFormatter(context: Context) {

    /**
     * lazy(NONE) has no locking; like the other shared fields, it is meant for use from one
     * thread.
     */
    private val nowCalendar by lazy(NONE) { Calendar.getInstance() }
    private val tempCalendar by lazy(NONE) { Calendar.getInstance() }
    private val date = Date(0)
    private val fieldPosition = FieldPosition(0)
    private val buffer = StringBuffer()
    /**
     * Replaces the locale's month names with the app's full and short arrays; each format below is
     * built with these symbols.
     */
    private val symbols = DateFormatSymbols().apply {
        months = context.resources.getStringArray(R.array.vkim_months_full_dep)
        shortMonths = context.resources.getStringArray(R.array.vkim_months_short)
    }

    /**
     * Each pattern is read from resources and built on first use only.
     */
    private val dfTodayAt: SimpleDateFormat by lazy(NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_msg_list_fwd_time_today), symbols)
    }

    private val dfYesterdayAt: SimpleDateFormat by lazy(NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_msg_list_fwd_time_yesterday), symbols)
    }

    private val dfThisYear: SimpleDateFormat by lazy(NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_msg_list_fwd_time_this_year), symbols)
    }

    private val dfWithYear: SimpleDateFormat by lazy(NONE) {
        SimpleDateFormat(context.getString(R.string.vkim_msg_list_fwd_time_etc), symbols)
    }

    /**
     * Clears the shared buffer first so text from an earlier call is not carried over.
     */
    fun format(timeMs: Long): String {
        buffer.setLength(0)
        formatInto(timeMs, buffer)
        return buffer.toString()
    }

    /**
     * Appends to dest without clearing it.
     */
    fun formatTo(timeMs: Long, dest: StringBuilder) {
        buffer.setLength(0)
        formatInto(timeMs, buffer)
        dest.append(buffer)
    }

    private fun formatInto(timeMs: Long, dest: StringBuffer) {
        // "Now" comes from ServerTimeDiff.getLocalTime(), not directly from the device clock.
        nowCalendar.timeInMillis = ServerTimeDiff.getLocalTime()
        tempCalendar.timeInMillis = timeMs
        date.time = timeMs
        // Order matters. With now on Jan 2, a Jan 1 time matches yesterday before same year. With
        // now on Mar 5, a Jan 10 time uses the this-year pattern, and any earlier year uses the
        // pattern with the year.
        when {
            DateUtils.isSameDay(nowCalendar, tempCalendar) -> {
                dfTodayAt.format(date, dest, fieldPosition)
            }
            DateUtils.isYesterday(nowCalendar, tempCalendar) -> {
                dfYesterdayAt.format(date, dest, fieldPosition)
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
