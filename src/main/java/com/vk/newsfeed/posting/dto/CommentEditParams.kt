package com.vk.newsfeed.posting.dto

import sova.x.NewsEntry
import sova.x.attachments.Attachment

/**
 * An edited comment: its new text and attachments, the comment itself and the entry it belongs to (type 17: a
 * comment of a community's item, else a board topic comment).
 */
class CommentEditParams(
        val text: String,
        val attachments: MutableList<Attachment>,
        val comment: NewsEntry?,
        val entry: NewsEntry?,
        val type: Int)
