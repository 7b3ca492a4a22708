package com.vk.stickers.views

import android.content.Context
import com.facebook.drawee.drawable.ScalingUtils
import com.vk.imageloader.view.VKImageView

/**
 * An image view for one sticker: the whole sticker is shown, scaled to fit.
 */
open class VKStickerImageView(context: Context) : VKImageView(context) {
    init {
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
    }
}
