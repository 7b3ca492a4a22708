package com.vk.stickers.views.animation

/** Called when Sticker animation loaded */
interface OnLoadAnimationCallback {
    /**
     * Fires after a fresh load succeeds and also when the same url is requested again.
     */
    fun onLoaded()
}
