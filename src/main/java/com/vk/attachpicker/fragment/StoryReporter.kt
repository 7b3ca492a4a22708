/*
 * Sends story-related analytics events through StatsTracker. These cover camera and message
 * actions from the attach picker, navigation inside the story viewer, and the time a story took to
 * start showing. Enum constants are sent as their lowercased names, so renaming a constant changes
 * the value sent.
 */
package com.vk.attachpicker.fragment

import android.telephony.TelephonyManager
import com.vk.core.network.NetworkType
import com.vk.core.util.DeviceStatus
import com.vk.dto.stories.model.StoryEntry
import com.vk.stories.StoriesController.SourceType
import sova.x.data.StatsTracker

object StoryReporter {

    enum class Action {
        OPEN_CAMERA,
        SEND_MESSAGE
    }

    enum class AttachType {
        PHOTO,
        VIDEO,
        STORY
    }

    enum class Gesture {
        TAP,
        SWIPE
    }

    enum class PreloadSource {
        PREVIOUS_STORY,
        PREVIOUS_AUTHOR,
        NEXT_STORY,
        NEXT_AUTHOR,
        REPLY_STORY,

        NEWS,
        DISCOVER,
        REPLIES_LIST,
        PROFILE,
        LINK;

        companion object
    }

    enum class ViewAction {
        GO_TO_NEXT_STORY_TAP,
        GO_TO_NEXT_STORY_AUTO_BY_TIME,
        GO_TO_PREVIOUS_STORY,
        GO_TO_NEXT_AUTHOR,
        GO_TO_PREVIOUS_AUTHOR,
        OPEN_REPLIES_LIST,
        OPEN_PARENT_STORY,

        CLOSE_TAP,
        CLOSE_SWIPE_DOWN,
        CLOSE_SWIPE_RIGHT_OR_LEFT,
        CLOSE_AUTO_BY_TIME,
        CLOSE_BACK_BUTTON
    }

    fun reportStoryAction(action: Action, type: AttachType, gesture: Gesture, peerId: Int) {
        StatsTracker.event("messages_story_experiment")
                .put("action", action.toString().toLowerCase())
                .put("attach_type", type.toString().toLowerCase())
                .put("peer_id", peerId)
                .put("gesture", gesture.toString().toLowerCase())
                .put("source_camera", "messages")
                .send()
    }

    fun reportViewAction(action: ViewAction, type: SourceType, entry: StoryEntry) {
        // LIST and SNIPPET are sent as "feed" and "link"; every other source type sends its own
        // text.
        val source = when (type) {
            SourceType.LIST -> "feed"
            SourceType.SNIPPET -> "link"
            else -> type.text
        }

        StatsTracker.event("stories_viewer_navigation")
                .put("owner_id", entry.ownerId)
                .put("story_id", entry.id)
                .put("action", action.toString().toLowerCase())
                .put("source", source)
                .send()
    }

    fun reportPreloadTime(
        source: PreloadSource?,
        story: StoryEntry,
        status: DeviceStatus,
        startTime: Long
    ) {

        // Elapsed milliseconds, so startTime must come from the same wall clock,
        // System.currentTimeMillis.
        val preloadTime = System.currentTimeMillis() - startTime
        // Nothing is sent without a source, or when the duration is negative, such as a startTime
        // later than now.
        if (source == null || preloadTime < 0) return

        StatsTracker.event("stories_viewing_start_time")
                .put("owner_id", story.ownerId)
                .put("story_id", story.id)
                .put("time", preloadTime)
                .put("source", source.toString().toLowerCase())
                .put("internet_type", when {
                    status.isWifiConnected -> "wi-fi"
                    NetworkType.MOBILE_4G.contains(status.activeNetworkSubtype) -> "LTE"
                    NetworkType.MOBILE_3G.contains(status.activeNetworkSubtype) -> "3G"
                    status.activeNetworkSubtype == TelephonyManager.NETWORK_TYPE_EDGE -> "EDGE"
                    status.activeNetworkSubtype == TelephonyManager.NETWORK_TYPE_GPRS -> "GPRS"
                    !status.isNetworkConnected -> "none"
                    else -> "undefine"
                })
                .send()
    }
}
