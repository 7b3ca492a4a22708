package com.vk.stickers.bridge

/**
 * Holds the [StickersBridge] used by the stickers package; it must be assigned before first access.
 */
object StickersBridgeProvider {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var bridge: StickersBridge
}
