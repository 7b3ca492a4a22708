/*
 * Measures the time from markStart to markShown for a fragment and reports it to VkTracker as a
 * UI.FRAGMENT_SHOW event. The key is the hash of the class's simple name, so fragments of the same
 * class share one slot. markShown resets the slot to 0, so only the first markShown after each
 * markStart reports.
 */
package com.vk.analytics.timing

import android.app.Fragment
import android.os.SystemClock
import android.util.SparseIntArray

import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker

object FragmentTimer {
    fun markStart(fragment: Fragment) {
        store(times , keyOf(fragment), SystemClock.uptimeMillis())
    }

    fun markShown(fragment: Fragment) {
        val key = keyOf(fragment)
        val time = times.get(key)
        // A stored 0 means there is no pending start, so a markShown with no matching markStart
        // reports nothing.
        if (time == 0) return

        VkTracker.trackEvent(Event.Builder()
                .setName("UI.FRAGMENT_SHOW")
                .putString("fragment_name", fragment.javaClass.simpleName)
                .putNumber("duration", SystemClock.uptimeMillis() - time)
                .build())
        store(times , key , 0)
    }

    private fun keyOf(fragment: Fragment): Int {
        return fragment.javaClass.simpleName.hashCode()
    }

    private val times = SparseIntArray()

    private fun store(array: SparseIntArray , key: Int , value: Number) {
        array.put(key , value.toInt())
    }
}
