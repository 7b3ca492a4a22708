package com.vk.dto.newsfeed

import sova.x.NewsEntry

/**
 * A suggestion in the news to write a post: its id and the post it offers to start from (text and
 * attachments), if any.
 */
class SituationalSuggest(val id: Int, val post: NewsEntry?)
