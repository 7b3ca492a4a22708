/*
 * Tracks one sticker keyboard session and reports it as analytics events through VkTracker.
 * startSession resets all fields and stamps the start time; the record and mark methods then only
 * raise maxima or set flags. reportSession sends up to three events from that state and resets it
 * again. startSession must run before reportSession, or the session-time event is skipped because
 * sessionStartMillis stays -1. The swipe methods and the companion methods send one event at once
 * and never touch the session fields.
 */
package com.vk.stickers

import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker

class KeyboardTracker {

    /**
     * Both maxima start at 1, so only positions above 1 are stored, and reportSession treats a
     * value above 1 as "the user moved at all".
     */
    private var maxPosition = 1
    private var maxNavigation = 1
    private var usedFastScroll = false
    /**
     * Stays -1 until startSession runs; reportSession checks for a positive value before computing
     * a duration.
     */
    private var sessionStartMillis: Long = -1
    private var stickerSent = false
    private var emojiSent = false
    private var scrolledToEnd = false

    fun startSession() {
        reset()
        sessionStartMillis = System.currentTimeMillis()
    }

    /**
     * Keeps only the highest position seen, so scrolling back up does not lower it.
     */
    fun recordScrollPosition(position: Int) {
        if (position > maxPosition) {
            maxPosition = position
        }
    }

    fun recordNavigationPosition(position: Int) {
        if (position > maxNavigation) {
            maxNavigation = position
        }
    }

    fun markFastScroll() {
        usedFastScroll = true
    }

    fun markStickerSent() {
        stickerSent = true
    }

    fun markEmojiSent() {
        emojiSent = true
    }

    fun markScrolledToEnd() {
        scrolledToEnd = true
    }

    fun trackSwipeRight() {
        trackSwipe("right")
    }

    fun trackSwipeLeft() {
        trackSwipe("left")
    }

    fun trackSwipeToStickers() {
        trackSwipe("stickers")
    }

    fun trackSwipeToEmoji() {
        trackSwipe("emoji")
    }

    fun reportSession() {
        // Fast-scroll and end-of-list flags are sent only inside this event, so they are dropped
        // if the user never scrolled past position 1.
        if (maxPosition > 1) {
            VkTracker.trackEvent(Event.Builder().setName("UI.STICKERS.KEYBOARD_MAX_SCROLL").addParam("position", maxPosition)
                    .addParam("usedFastScroll", usedFastScroll)
                    .addParam("scrolledToEnd", scrolledToEnd).build()
            )
        }

        if (maxNavigation > 1) {
            VkTracker.trackEvent(Event.Builder().setName("UI.STICKERS.KEYBOARD_MAX_NAVIGATION_SELECTED")
                    .addParam("position", maxNavigation).build()
            )
        }

        if (sessionStartMillis > 0) {
            // Integer division truncates to whole seconds; for example, 2500 ms gives 1 and 999 ms
            // gives 0.
            val duration = (System.currentTimeMillis() - sessionStartMillis) / 1000L

            VkTracker.trackEvent(Event.Builder().setName("UI.STICKERS.KEYBOARD_SESSION_TIME")
                    .addParam("time", duration).addParam("stickerWasSent", stickerSent).addParam("emojiWasSent", emojiSent).build()
            )
        }
        // After a report every field is back at its start value, so a second reportSession without
        // startSession sends nothing.
        reset()
    }

    private fun trackSwipe(direction: String) {
        VkTracker.trackEvent(Event.Builder().setName("UI.STICKERS.SWIPE").addParam("to", direction).build())
    }

    private fun reset() {
        maxPosition = 1
        maxNavigation = 1
        usedFastScroll = false
        sessionStartMillis = -1
        stickerSent = false
        emojiSent = false
        scrolledToEnd = false
    }

    companion object {

        @JvmStatic
        fun trackSent(from: String?) {
            // A null source is sent as "empty", so the parameter is always present.
            VkTracker.trackEvent(Event.Builder().setName("UI.STICKERS.SENT")
                    .addParam("from", from ?: "empty").build()
            )
        }

        @JvmStatic
        fun trackEmojiClicked() {
            VkTracker.trackEvent(Event.Builder().setName("UI.STICKERS.EMOJI_CLICKED").build())
        }

        @JvmStatic
        fun trackManagementShown(from: String?) {
            VkTracker.trackEvent(Event.Builder().setName("UI.STICKERS.MANAGEMENT_SCREEN_SHOW")
                    .addParam("from", from ?: "empty").build()
            )
        }
    }
}
