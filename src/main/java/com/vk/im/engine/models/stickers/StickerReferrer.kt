package com.vk.im.engine.models.stickers

/**
 * The referrer an AttachSticker carries: where the sticker was picked. none() is the empty
 * referrer (AttachSticker's own default).
 */
object StickerReferrer {
    @JvmStatic
    fun none(): String = ""
}
