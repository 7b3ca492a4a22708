package com.vk.im.engine.utils

import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList

/** The largest of the images, or null when there is none. */
fun List<Image>.selectImage(): Image? = maxByOrNull { it.area }

object CollectionUtils {

    /** The image of [list] closest to the size asked for. */
    @JvmStatic
    fun selectImage(list: ImageList, width: Int, height: Int): Image? = list.findClosest(width, height)

    /** The largest of the images; an empty one when there is none. */
    @JvmStatic
    fun pickImage(images: List<Image>): Image = images.selectImage() ?: Image()

    /** The image with the fewest pixels, null for an empty list. */
    @JvmStatic
    fun findSmallest(images: List<Image>): Image? = images.minByOrNull { it.area }

    /** The image with the most pixels, null for an empty list. */
    @JvmStatic
    fun findLargest(images: List<Image>): Image? = images.maxByOrNull { it.area }
}
