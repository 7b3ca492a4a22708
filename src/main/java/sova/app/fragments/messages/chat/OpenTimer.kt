/*
 * Records when each id was opened, using the monotonic elapsed-realtime clock, and reports the
 * milliseconds since then.
 */
package sova.app.fragments.messages.chat

import android.os.SystemClock
import android.util.SparseLongArray

object OpenTimer {
    private val openTimes = SparseLongArray()

    @JvmStatic
    fun markOpened(id: Int) {
        openTimes.put(id, SystemClock.elapsedRealtime())
    }

    @JvmStatic
    fun elapsedSinceOpen(id: Int): Long {
        val now = SystemClock.elapsedRealtime()
        val at = openTimes.get(id, -1L)
        // An id that was never marked gives -1, and marking again overwrites the earlier time.
        return if (at < 0) -1 else now - at
    }
}
