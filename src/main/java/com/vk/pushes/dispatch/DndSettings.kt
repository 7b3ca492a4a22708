/*
 * Keeps do-not-disturb state in two places: a global end time in AppPreferences, compared with the
 * server-adjusted current time, and per-peer values in the "notify" shared preferences, keyed by
 * peer id. getNextDndOption steps through a fixed ladder of periods and labels, and starts again
 * from the first when the last enable is older than four hours.
 */
package com.vk.pushes.dispatch

import android.content.Context
import com.vk.core.util.AppPreferences
import sova.x.R
import sova.x.TimeUtils
import java.util.concurrent.TimeUnit

object DndSettings {

    private val SNOOZE_SECONDS = TimeUnit.HOURS.toSeconds(4)
    /**
     * Ladder of mute periods in seconds. Index i pairs with label i of R.array.dnd_options, and
     * Integer.MAX_VALUE is the last rung.
     */
    private val PERIOD_SECONDS = listOf(
            TimeUnit.HOURS.toSeconds(1).toInt(),
            TimeUnit.HOURS.toSeconds(24).toInt(),
            TimeUnit.DAYS.toSeconds(7).toInt(),
            Integer.MAX_VALUE)

    val durationsMillis: List<Long> = listOf(
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.HOURS.toMillis(8),
            TimeUnit.HOURS.toMillis(24))

    val serverTime: Long get() = AppPreferences.getDndEnd()

    val muteEndMillis: Long get() = System.currentTimeMillis() + TimeUtils.serverOffsetSeconds() * 1000L

    fun resetMuteTime() {
        AppPreferences.setDndEnd(0L)
    }

    /**
     * True while the stored end lies after the current time corrected by the server offset; once
     * resetMuteTime stores 0 it is false.
     */
    val isDndActive: Boolean get() = serverTime > muteEndMillis

    fun getNextDndOption(context: Context, localPeerId: Int?): DndOption {
        val notifyPreferences = context.getSharedPreferences("notify", Context.MODE_PRIVATE)

        val options = context.resources.getStringArray(R.array.dnd_options)
        val enabledTime = notifyPreferences.getInt("chat_enabled_time%d".format(localPeerId), 0)

        // A missing enable time reads as 0, so with nothing stored this returns the 1-hour option.
        if (TimeUtils.serverTimeSeconds() - enabledTime > SNOOZE_SECONDS) {
            return DndOption(PERIOD_SECONDS[0], options[0])
        }

        val notifyPeriod = notifyPreferences.getInt("chat_dnd_period%d".format(localPeerId), 0)
        val index = PERIOD_SECONDS.indexOf(notifyPeriod)

        if (index == PERIOD_SECONDS.size - 1) {
            return DndOption(PERIOD_SECONDS[index], options[index])
        }

        val nextIndex = index + 1
        // Example: a stored 86400 is index 1, so the next option is 7 days; an unknown period
        // gives index -1 and restarts at 1 hour.
        val res = if (index >= 0 && PERIOD_SECONDS.size > index) nextIndex else 0

        return DndOption(PERIOD_SECONDS[res], options[res])
    }

    class DndOption(val seconds: Int, val label: String)

    fun isDndEnabledFor(context: Context, localPeerId: Int): Boolean {
        val notifyPreferences = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
        val dnd = notifyPreferences.getInt("dnd%d".format(localPeerId), 0)
        return dnd > TimeUtils.serverTimeSeconds()
    }
}
