package com.vk.newsfeed.posting.dto

import com.vk.common.VkPaginationList
import com.vk.dto.common.GeoLocation
import sova.api.Document
import sova.api.Group
import sova.api.VideoFile
import sova.x.audio.MusicTrack
import sova.x.data.VKList

/**
 * What the post editor offers to attach (execute.getPostingSettings): the communities the user may
 * post for, and first pages of the user's music, videos, documents and nearby places.
 */
class PostingSettingsData(
        val groups: VKList<Group>,
        val music: VkPaginationList<MusicTrack>,
        val videos: VkPaginationList<VideoFile>,
        val docs: VkPaginationList<Document>,
        val places: VkPaginationList<GeoLocation>
) {
    companion object {
        /** Nothing to offer. */
        fun empty() = PostingSettingsData(VKList(), VkPaginationList(), VkPaginationList(), VkPaginationList(), VkPaginationList())
    }
}
