/*
 * Turns a non-negative count of seconds into clock-style text: h:mm:ss when there is at least one
 * hour, m:ss otherwise. formatDuration reuses one builder, so overlapping calls on one instance
 * would share it.
 */
package com.vk.im.ui.formatters

internal class DurationFormatter {
    private val builder = StringBuilder()

    fun formatDuration(seconds: Int): String {
        builder.setLength(0)
        appendDuration(seconds, builder)
        return builder.toString()
    }

    fun appendDuration(seconds: Int, builder: StringBuilder) {
        if (seconds < 0) throw IllegalArgumentException("Illegal duration value: " + seconds)

        // Example: 3725 gives h=1, m=2, s=5, which appends 1:02:05. 65 gives 1:05.
        val h = seconds / (60 * 60)
        val m = seconds / 60 % 60
        val s = seconds % 60
        if (h > 0) {
            builder.append(h)
            builder.append(':')
            if (m < 10) builder.append('0')
            builder.append(m)
            builder.append(':')
        } else {
            builder.append(m)
            builder.append(':')
        }
        if (s < 10) builder.append('0')
        builder.append(s)
    }
}
