package com.vk.im.engine.metrics

import android.os.SystemClock
import android.support.v4.util.ArrayMap
import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker

/**
 * Трекер для сбора/отправки лога "CRUCIAL.IM.DIALOGS_REFRESH".
 *
 * @param refreshLimit Лимит обновляемых диалогов (refresh_limit)
 * @param byIdsCount Количество диалогов, запрошенных по id (by_ids_count)
 */
internal class DialogsRefreshTracker(
        private val refreshLimit: Int,
        private var byIdsCount: Int
) {

    /**
     * One duration per label; measuring the same label again overwrites it.
     */
    private val timings: ArrayMap<String, Long> = ArrayMap(5)

    /** Устанавливаем количество диалогов by_ids_count */
    fun setByIdsCount(byIdsCount: Int) {
        this.byIdsCount = byIdsCount
    }

    /** Измеряем время выполнения блока и сохраняем его под меткой label */
    inline fun <T> measure(label: String, block: () -> T): T {
        // uptimeMillis ignores wall-clock changes, so durations cannot go negative.
        val start = SystemClock.uptimeMillis()
        val result = block()
        // Stored only if block returns; an exception skips the put.
        timings.put(label, SystemClock.uptimeMillis() - start)
        return result
    }

    /** Отправка лога */
    fun finish() {
        // Each timing is sent as a param keyed by its label.
        VkTracker.trackEvent(Event.builder()
                .name("CRUCIAL.IM.DIALOGS_REFRESH")
                .addParam("refresh_limit", refreshLimit)
                .addParam("by_ids_count", byIdsCount)
                .apply { timings.forEach { addParam(it.key, it.value) } }
                .build())
    }

    companion object
}
