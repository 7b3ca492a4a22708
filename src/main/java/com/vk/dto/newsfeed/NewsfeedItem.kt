package com.vk.dto.newsfeed

/**
 * A feed entry shown under an owner (the author or community whose entry it is).
 */
interface NewsfeedItem {
    val owner: Owner?
}
