/*
 * Shows one sticker cell. Bind sets its dimming, id tag and image URL from the sticker. A tap
 * opens the pack through the callbacks, while long-presses are swallowed.
 */
package com.vk.stickers.holders

import android.content.Context
import android.support.v7.widget.RecyclerView
import com.vk.core.util.Screen
import com.vk.extensions.setGuardedClick
import com.vk.stickers.R
import com.vk.stickers.StickerGridConfig
import com.vk.stickers.callbacks.StickerCallbacks
import com.vk.stickers.items.StickerListItem
import com.vk.stickers.views.VKStickerImageView

class StickerImageHolder(context: Context, keyboardListener: StickerCallbacks?) : RecyclerView.ViewHolder(object : VKStickerImageView(context) {
    /**
     * Returning false lets the view apply alpha without an offscreen layer, which matters for the
     * 0.3 alpha of disallowed stickers.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }
}) {
    private var item: StickerListItem? = null

    init {
        val padding = Screen.dp(8)
        itemView.setPadding(padding, padding, padding, padding)
        (itemView as VKStickerImageView).setAspectRatio(1f)
        // Requires the bound item, its sticker and its ref to be non-null; disallowed stickers are
        // dimmed but still clickable.
        itemView.setGuardedClick { keyboardListener?.onPackOpened(item!!.sticker!!.stickerId, item!!.pack, item!!.ref!!) }
        itemView.setOnLongClickListener(NoOpLongClickListener)
    }

    fun bind(item: StickerListItem?) {
        this.item = item
        // A null item leaves the previous image, alpha and tag in place.
        if (this.item == null) return

        val sticker = this.item!!.sticker!!
        if (sticker.allowed) {
            itemView.setAlpha(1f)
        } else {
            itemView.setAlpha(0.3f)
        }
        itemView.setTag(R.id.id, sticker.stickerId)
        (itemView as VKStickerImageView).load(sticker.getImageUrl(StickerGridConfig.imageSize))
    }
}
