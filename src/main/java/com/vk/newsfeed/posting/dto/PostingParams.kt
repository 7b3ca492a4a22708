/*
 * Holds one publish request's values as read-only properties. Only text, attachments and target
 * have no default, so a caller names just the settings it changes and the rest stay false or null.
 */
package com.vk.newsfeed.posting.dto

import com.vk.sharing.target.Target
import sova.api.Group
import sova.x.NewsEntry
import sova.x.attachments.Attachment
import sova.x.attachments.GeoAttachment
import java.util.Date

/**
 * What the editor publishes: the text, attachments, wall and settings that PostingRequests turns into a wall.post.
 */
class PostingParams(
        val text: String,
        val attachments: List<Attachment>,
        val target: Target?,
        val ownerId: Int? = null,
        val isFromGroup: Boolean = false,
        val group: Group? = null,
        val entry: NewsEntry? = null,
        val isFriendsOnly: Boolean = false,
        val isFacebook: Boolean = false,
        val isTwitter: Boolean = false,
        val isSigned: Boolean = false,
        val isMarkAsAds: Boolean = false,
        val isCloseComments: Boolean = false,
        val publishDate: Date? = null,
        val geoAttachment: GeoAttachment? = null,
        private val situationalSuggestId: Int = -1,
        private val commentEdit: Boolean = false,
        private val postOnly: Boolean = false) {

    /**
     * Returns -1 unless a value was passed to the constructor.
     */
    fun getSituationalSuggestId() = situationalSuggestId

    /**
     * commentEdit and postOnly are private constructor values, exposed only through these getters;
     * both default to false.
     */
    fun isCommentEdit() = commentEdit

    fun isPostOnly() = postOnly
}
