/*
 * Measures how long the dialog list takes to load at startup, once from the cache and once from
 * the API. Each measurement is a pair of calls: a mark stores SystemClock.uptimeMillis(), and the
 * matching report sends the elapsed milliseconds to VkTracker under its own event name.
 */
package com.vk.im.ui.analytics

import android.os.SystemClock
import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker

/**
 * Класс, считающий время загрузки диалогов при старте приложения.
 */
object DialogsInitTimer {

    @Volatile
    private var cacheStartMillis = 0L
    private var actualStartMillis = 0L

    // Время загрузки диалогов из кеша

    fun markCacheLoadStart() {
        cacheStartMillis = SystemClock.uptimeMillis()
    }

    fun reportCacheLoadDuration() {
        // Example: a mark at uptime 1000 and a report at 1350 give 350. A report with no earlier
        // mark subtracts 0 and so sends the whole uptime.
        val duration = SystemClock.uptimeMillis() - cacheStartMillis
        VkTracker.instance.trackEvent(Event.Builder().name("CRUCIAL.IM.DIALOGS_INIT_LOAD_BY_CACHE").putLong("duration", duration).build())
    }

    // Время загрузки диалогов из АПИ

    fun markActualLoadStart() {
        actualStartMillis = SystemClock.uptimeMillis()
    }

    fun reportActualLoadDuration() {
        val duration = SystemClock.uptimeMillis() - actualStartMillis
        VkTracker.instance.trackEvent(Event.Builder().name("CRUCIAL.IM.DIALOGS_INIT_LOAD_BY_ACTUAL").putLong("duration", duration).build())
    }

}
