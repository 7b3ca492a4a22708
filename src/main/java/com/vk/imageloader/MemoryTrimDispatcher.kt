/*
 * Keeps a registry of Fresco memory-trimmable components and passes Android trim-memory levels on
 * to them as Fresco trim types. Fresco adds and removes components through the register and
 * unregister overrides, which share one set. dispatchTrim converts a ComponentCallbacks2 level
 * once, then calls trim on every registered component. Levels with no mapping reach no component.
 */
package com.vk.imageloader

import android.content.ComponentCallbacks2
import com.facebook.common.memory.MemoryTrimType

import java.util.HashSet

class MemoryTrimDispatcher : com.facebook.common.memory.MemoryTrimmableRegistry {
    private val listeners = HashSet<com.facebook.common.memory.MemoryTrimmable>()

    override fun registerMemoryTrimmable(trimmable: com.facebook.common.memory.MemoryTrimmable?) {
        // Null registrations are dropped, so the set holds only real components.
        if (trimmable != null) {
            listeners.add(trimmable)
        }
    }

    override fun unregisterMemoryTrimmable(trimmable: com.facebook.common.memory.MemoryTrimmable?) {
        listeners.remove(trimmable)
    }

    fun dispatchTrim(level: Int) {
        // Maps ComponentCallbacks2 trim levels to Fresco trim types; RUNNING_MODERATE is ignored
        val type: MemoryTrimType? = when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> null
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> MemoryTrimType.OnSystemLowMemoryWhileAppInForeground
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> MemoryTrimType.OnCloseToDalvikHeapLimit
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> MemoryTrimType.OnAppBackgrounded
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> MemoryTrimType.OnSystemLowMemoryWhileAppInBackground
            // RUNNING_CRITICAL and COMPLETE both map to OnCloseToDalvikHeapLimit, so components
            // cannot tell these two levels apart.
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> MemoryTrimType.OnCloseToDalvikHeapLimit
            else -> null
        }
        // For example, TRIM_MEMORY_BACKGROUND yields OnAppBackgrounded and each component is
        // trimmed with it; a null type skips the loop.
        if (type != null) {
            listeners.forEach { it.trim(type) }
        }
    }
}
