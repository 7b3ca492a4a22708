/*
 * Shows a sticker's static image through Fresco, requested at the view's own size. No image can be
 * requested until the view has an exact measured size. Until the first EXACTLY measure,
 * updateSticker only stores the sticker, and that measure then triggers loadImage. After that,
 * each changed sticker loads at once. The measured flag is set once and never cleared, so a later
 * size change does not reload.
 */
package com.vk.im.ui.views.sticker

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.GenericDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.vk.im.engine.models.Sticker
import com.vk.imageloader.FrescoCacheHolder

class StickerDraweeView @JvmOverloads constructor(context: Context, atts: AttributeSet? = null, defStyle: Int = 0) : GenericDraweeView(context, atts, defStyle) {

    /**
     * reset() in loadImage clears the settings left over from this builder's previous build before
     * each new controller is made.
     */
    private val controllerBuilder = FrescoCacheHolder.encodedCache
    private var measured = false

    /**
     * Reads and writes the hierarchy, so the value lives there and not in this view.
     */
    var fadeDuration: Int
        set(value) {
            hierarchy.fadeDuration = value
        }
        get() = hierarchy.fadeDuration

    internal var sticker: Sticker = Sticker()

    init {
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
    }

    // Attributes and style are not applied
    constructor(context: Context, atts: AttributeSet?, defStyle: Int, defStyle2: Int) : this(context, null, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        // Only View.MeasureSpec.EXACTLY is supported: the image is requested at the measured size
        if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
            setMeasuredDimension(widthSize, heightSize)

            // Only the first exact measure loads. A later measure at another size keeps the resize
            // options of the earlier request.
            if (!measured) {
                measured = true
                loadImage()
            }
        } else {
            // An AT_MOST or UNSPECIFIED dimension throws, so layouts must give both width and
            // height exact sizes.
            throw UnsupportedOperationException("View supports only EXACTLY")
        }
    }

    fun setPlaceholder(drawable: Drawable?) {
        hierarchy.setPlaceholderImage(drawable)
    }

    fun updateSticker(sticker: Sticker) {
        // Skipping an equal sticker avoids rebuilding the controller and requesting the same image
        // again.
        if (this.sticker == sticker) {
            return
        }

        this.sticker = sticker

        if (measured) {
            loadImage()
        }
    }

    private fun loadImage() {
        if (!measured) {
            return
        }

        // If no image matches, the current controller and image stay as they are.
        val image = sticker.images.findClosest(measuredWidth, measuredHeight) ?: return
        // The resize options ask Fresco to decode near the measured size, not at the full source
        // size.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image.url))
                .setResizeOptions(ResizeOptions.forDimensions(measuredWidth, measuredHeight)).build()

        // Passing the old controller lets Fresco reuse it instead of creating a new one.
        controller = controllerBuilder.reset().setOldController(controller).setImageRequest(imageRequest).build()
    }
}
