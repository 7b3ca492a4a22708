/*
 * Builds a multi-line memory report and writes it through L.debug, at most once per 30 seconds
 * however often logMemoryInfo is called. Each report reads system-wide memory state from
 * ActivityManager and per-process figures from Debug, and shows private dirty memory as
 * percentages of the memory class. It then appends GC counters and native and Java heap totals.
 */
package com.vk.performance.memory

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import sova.app.utils.L
import java.util.Locale

/**
 * Helper class for log memory info using [L]
 */
class MemoryLogger internal constructor(context: Context) {

    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    /**
     * Set at construction, so the first report is written only after more than 30 seconds have
     * passed, not on the first call.
     */
    private var lastLogTime: Long = System.currentTimeMillis()

    fun logMemoryInfo() {
        val now = System.currentTimeMillis()
        // Calls inside the window return without doing any work; the gap must be strictly greater
        // than 30000 ms.
        if (now - lastLogTime > 30000) {
            lastLogTime = now
            val sb = StringBuilder()

            val mi = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(mi)

            val dmis = Debug.MemoryInfo()
            Debug.getMemoryInfo(dmis)

            // Log details.
            val memclass = activityManager.memoryClass.toFloat()
            // memoryClass is in megabytes, so multiplying by 1024 gives kilobytes, the same unit
            // as the Debug.MemoryInfo fields; for example, 256 becomes 262144.
            val javaHeapSize = memclass * 1024
            // The Int sum divided by the Float heap size is float division, and toInt truncates:
            // with 20000 kB native and 30000 kB dalvik against 262144 kB, the result is 19. The
            // value can exceed 100 if private dirty memory is larger than the memory class.
            val inUse = (100f * ((dmis.nativePrivateDirty + dmis.dalvikPrivateDirty) / javaHeapSize)).toInt()
            val nativeInUse = (dmis.nativePrivateDirty * 100 / javaHeapSize).toInt()
            val totalInUse = ((dmis.nativePrivateDirty + dmis.dalvikPrivateDirty + dmis.otherPrivateDirty) * 100 / javaHeapSize).toInt()
            val otherInUse = (dmis.otherPrivateDirty * 100 / javaHeapSize).toInt()

            sb.append(String.format(Locale.US, "\nMemoryInfo: percent dalvik+native / native / d+n+other / other %d / %d / %d / %d\n",
                    inUse,
                    nativeInUse,
                    totalInUse,
                    otherInUse
            ))
            // The percentage is threshold divided by availMem, so it passes 100 once available
            // memory drops below the low-memory threshold.
            sb.append(("MemoryInfo: avail/thresh/low? "
                    + mi.availMem + "/"
                    + mi.threshold + "/"
                    + mi.lowMemory + "/("
                    + (mi.threshold * 100 / mi.availMem.toFloat()).toInt() + "%) "

                    + "memclass=" + memclass)
                    + "\nDebugMemInfo(kB): Private / Proportional / Shared\n")
            sb.append(String.format(Locale.US, "          dalvik: %7d / %7d / %7d\n",
                    dmis.dalvikPrivateDirty, dmis.dalvikPss, dmis.dalvikSharedDirty))
            sb.append(String.format(Locale.US, "          native: %7d / %7d / %7d\n",
                    dmis.nativePrivateDirty, dmis.nativePss, dmis.nativeSharedDirty))
            sb.append(String.format(Locale.US, "           other: %7d / %7d / %7d\n",
                    dmis.otherPrivateDirty, dmis.otherPss, dmis.otherSharedDirty))


            sb.append(String.format(Locale.US, "GC: %d GCs, %d freed, %d free count\n",
                    Debug.getGlobalGcInvocationCount(),
                    Debug.getGlobalFreedSize(),
                    Debug.getGlobalFreedCount()))

            sb.append(String.format(Locale.US, "Native Heap: size/allocated/free %7d / %7d / %7d\n",
                    Debug.getNativeHeapSize(),
                    Debug.getNativeHeapAllocatedSize(),
                    Debug.getNativeHeapFreeSize()))


            val runtime = Runtime.getRuntime()
            // The size column is maxMemory, the heap limit; allocated is computed as totalMemory
            // minus freeMemory.
            sb.append(String.format(Locale.US, "Java Heap: size/allocated/free %7d / %7d / %7d\n",
                    runtime.maxMemory(),
                    runtime.totalMemory() - runtime.freeMemory(),
                    runtime.freeMemory()))
            L.debug(sb.toString())
        }
    }
}
