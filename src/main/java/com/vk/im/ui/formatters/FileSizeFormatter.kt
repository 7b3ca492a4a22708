/*
 * Renders a byte count as a short label in megabytes, kilobytes or bytes, using 1024-based steps
 * and localized unit strings that are loaded on first use. formatSize writes into a per-thread
 * builder and returns a copy of its text, while appendSize writes into a builder the caller passes
 * in.
 */
package com.vk.im.ui.formatters

import android.content.Context
import com.vk.core.util.ThreadLocalProviders.threadLocalOf
import com.vk.im.ui.R
import kotlin.LazyThreadSafetyMode

class FileSizeFormatter(context: Context) {
    private val labelMb by lazy(LazyThreadSafetyMode.NONE) { context.getString(R.string.vkim_filesize_mb) }
    private val labelKb by lazy(LazyThreadSafetyMode.NONE) { context.getString(R.string.vkim_filesize_kb) }
    private val labelB by lazy(LazyThreadSafetyMode.NONE) { context.getString(R.string.vkim_filesize_b) }
    private val decimalSeparator = '.'
    private val spaceSeparator = ' '

    /**
     * Gives each thread its own builder, so formatSize calls on different threads do not write
     * into the same buffer.
     */
    private val builderProvider = threadLocalOf { StringBuilder() }
    private val builder get() = builderProvider.get()

    fun formatSize(size: Long): String {
        builder.setLength(0)
        appendSize(size, builder)
        return builder.toString()
    }

    fun appendSize(size: Long, builder: StringBuilder) {
        val mb = size / (1024L * 1024L)
        val kb = size / 1024L
        val b = size
        when {
            // From ten megabytes up, only whole megabytes are shown, with the remainder cut off.
            mb >= 10 -> {
                builder.append(mb)
                builder.append(spaceSeparator)
                builder.append(labelMb)
            }
            mb >= 1 -> {
                val restKb = (kb % 1024)
                // One decimal digit, truncated rather than rounded. Example: 1572864 bytes gives
                // kb=1536, restKb=512 and x=5, which prints 1.5.
                val x = (10 * restKb / 1024f).toInt()
                builder.append(mb)
                builder.append(decimalSeparator)
                builder.append(x)
                builder.append(spaceSeparator)
                builder.append(labelMb)
            }
            // kb > 1 means at least 2048 bytes. 1500 bytes gives kb=1, so it falls through and is
            // shown as 1500 bytes, as are zero and negative sizes.
            kb > 1 -> {
                builder.append(kb)
                builder.append(spaceSeparator)
                builder.append(labelKb)
            }
            else -> {
                builder.append(b)
                builder.append(spaceSeparator)
                builder.append(labelB)
            }
        }
    }
}
