/*
 * Keeps the state of one search session in a process-wide singleton and sends its tracker events.
 * resetSearch marks the start time and clears the session. startSearch records the source, mode
 * and query of the latest load. trackSucceed sends a success event from that record and sets a
 * flag, and trackCanceled uses that flag to skip one cancel event after a success. The fields are
 * volatile so that writes from one thread are seen by the others.
 */
package com.vk.im.ui.components.msg_search

import android.os.SystemClock
import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.EmptyUtils
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.Source
import com.vk.im.ui.components.dialogs_list.SelectionMode
import com.vk.im.ui.components.msg_search.pager.HideReason

object SearchAnalytics {

    private val timer = EmptyUtils()

    /**
     * Null until startSearch runs after a reset; while it is null, trackSucceed sends nothing and
     * a cancel reports miss_click as true.
     */
    @Volatile private var currentSearch: SearchEvent? = null
    @Volatile private var successRecorded: Boolean = false
    /**
     * Set by resetSearch; time_spent is measured as uptime elapsed since this value.
     */
    @Volatile private var searchStartTime: Long = 0

    @JvmStatic
    fun startSearch(source: Source, mode: SearchMode, query: String) {
        currentSearch = SearchEvent(source = source, mode = mode, query = query)
    }

    @JvmStatic
    fun trackTabSwitched(byUser: Boolean, mode: SearchMode) {
        VkTracker.trackEvent(Event.builder()
                .event("IM.SEARCH.TAB_SWITCHED")
                .param("tab_switched_by_user", byUser)
                .param("to_tab", mode)
                .build())
    }

    @JvmStatic
    fun trackSourceSwitched() {
        VkTracker.trackEvent("IM.SEARCH.SOURCE_SWITCHED")
    }

    @JvmStatic
    fun trackVoice() {
        VkTracker.trackEvent("IM.SEARCH.VOICE")
    }

    @JvmStatic
    fun trackSucceed(mode: SelectionMode, cmid: Int) {
        currentSearch?.let {
            // The session's source, mode and query length are sent together with the selection
            // mode as fwd_search and the cmid as result_pos.
            VkTracker.trackEvent(Event.builder()
                    .event("IM.SEARCH.SUCCEED")
                    .param("source", it.source)
                    .param("mode", it.mode)
                    .param("fwd_search", mode == SelectionMode.CHOOSE)
                    .param("query_length", it.query.length)
                    .param("result_pos", cmid)
                    .param("time_spent", SystemClock.uptimeMillis() - searchStartTime)
                    .build())

            successRecorded = true
        }
    }

    @JvmStatic
    fun resetSearch() {
        searchStartTime = SystemClock.uptimeMillis()
        currentSearch = null
        successRecorded = false
    }

    @JvmStatic
    fun trackCanceled(reason: HideReason) {
        // Only the first hide after a success is skipped: open a result and then hide, and no
        // CANCELED is sent; hide again without a success, and it is sent.
        if (successRecorded) {
            successRecorded = false
            return
        }

        VkTracker.trackEvent(Event.builder()
                .event("IM.SEARCH.CANCELED")
                .param("time_spent", SystemClock.uptimeMillis() - searchStartTime)
                .param("miss_click", currentSearch == null)
                .param("hide_reason", reason)
                .build())
    }

    private data class SearchEvent(
            val source: Source,
            val mode: SearchMode,
            val query: String)
}
