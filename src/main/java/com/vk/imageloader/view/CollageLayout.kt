package com.vk.imageloader.view

import android.content.Context
import android.widget.FrameLayout
import com.facebook.drawee.generic.RoundingParams

/**
 * A collage of a fixed number of image layers, each placed by its insets from the collage's edges,
 * with its own corner radii; a layer without an image shows the placeholder color.
 */
class CollageLayout(context: Context, layers: Int) : FrameLayout(context) {

    private val images = List(layers) { VKImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) } }

    fun setLayerPlaceholders(color: Int) {
        images.forEach { it.setPlaceholderColor(color) }
    }

    fun setLayerInsets(layer: Int, left: Int, top: Int, right: Int, bottom: Int) {
        (images[layer].layoutParams as LayoutParams).setMargins(left, top, right, bottom)
        images[layer].requestLayout()
    }

    /** The radii of the top-left, top-right, bottom-right and bottom-left corners. */
    fun setLayerCornerRadii(layer: Int, topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int) {
        images[layer].hierarchy.roundingParams = RoundingParams.fromCornersRadii(topLeft.toFloat(), topRight.toFloat(), bottomRight.toFloat(), bottomLeft.toFloat())
    }

    fun setLayerImage(layer: Int, url: String) {
        images[layer].load(url)
    }
}
