/*
 * Names four states of a promo image; the enum holds no data.
 */
package com.vk.discover.promo

enum class ImageState {
    STATE_RUNNING,
    STATE_CAROUSEL,
    STATE_NOT_ACTIVE,
    STATE_ANIMATING
}
