package com.vk.core.datetime

import java.util.Calendar

/**
 * Calendar-day comparisons of a time against "now"; both calendars are read in their own time zone.
 */
object DateUtils {

    @JvmStatic
    fun isSameDay(now: Calendar, time: Calendar): Boolean =
            now[Calendar.YEAR] == time[Calendar.YEAR] && now[Calendar.DAY_OF_YEAR] == time[Calendar.DAY_OF_YEAR]

    @JvmStatic
    fun isYesterday(now: Calendar, time: Calendar): Boolean {
        val yesterday = now.clone() as Calendar
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        return isSameDay(yesterday, time)
    }

    @JvmStatic
    fun isSameYear(now: Calendar, time: Calendar): Boolean = now[Calendar.YEAR] == time[Calendar.YEAR]
}
