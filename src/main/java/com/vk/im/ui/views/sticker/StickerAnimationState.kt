package com.vk.im.ui.views.sticker

/**
 * Whether animated stickers in the list play, stay paused or are not animated at all.
 */
enum class StickerAnimationState {
    PLAY, PAUSE, DISABLE
}
