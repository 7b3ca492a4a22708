/*
 * Returns the start of a message's calendar day by loading msg.time into one reused default-zone
 * Calendar and zeroing hour, minute, second and millisecond.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.entry

import com.vk.im.engine.models.messages.Msg
import java.util.Calendar

class CalendarDayStartResolver : DayStartResolver {
    private val calendar = java.util.Calendar.getInstance()

    override fun startOfDay(msg: Msg): Long {
        calendar.timeInMillis = msg.time
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }
}
