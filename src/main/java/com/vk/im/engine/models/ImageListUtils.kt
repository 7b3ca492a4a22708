package com.vk.im.engine.models

import com.vk.im.engine.utils.selectImage

/** Picks images of an image list. */
object ImageListUtils {
    /** The image with the largest area, or null for an empty list. */
    @JvmStatic
    fun findLargest(images: ImageList): Image? = images.maxByOrNull { it.area }
}

/** The largest image of the list, or an empty image. */
fun ImageList.pickImage(): Image = list.selectImage() ?: Image()
