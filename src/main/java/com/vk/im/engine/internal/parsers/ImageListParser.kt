/*
 * Collects image variants from keys such as photo_200, taking the number in the key as a pixel
 * size and the value as the URL. When the object has a positive width and height, each variant is
 * capped at the original size along its longer side, and the other side follows the aspect ratio.
 * Otherwise parseImagesWithScale treats every variant as square. Keys that do not match the
 * pattern are skipped.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern
import kotlin.math.min

internal object ImageListParser {

    /**
     * Group 1 is the numeric size, and the _orig suffix is optional, as in photo_604 or
     * photo_1280_orig.
     */
    private val PHOTO_PATTERN = Pattern.compile("photo_(\\d+)(_orig)?")

    @Throws(JSONException::class)
    fun parseImages(json: JSONObject?): ImageList {
        if (json == null) return ImageList()

        val width = json.optInt("width", 0)
        val height = json.optInt("height", 0)
        if (width <= 0 || height <= 0) {
            // With scale 1 every variant is square, so photo_200 yields 200x200.
            return parseImagesWithScale(json, 1f)
        }

        val images = json.keys()
                .asSequence()
                .map {
                    // the size from the key is the longer side; the other one follows the aspect ratio
                    val scale = width.toFloat() / height
                    val m = PHOTO_PATTERN.matcher(it)
                    if (m.matches() && m.groupCount() == 2) {
                        val srcWidth = m.group(1).toInt()
                        val url = json.getString(it)
                        val w: Int
                        val h: Int
                        // For a 1600x1200 landscape original and key photo_807, scale is 1.333, w
                        // = min(807, 1600) = 807 and h = round(807 / 1.333) = 605. For a 600x900
                        // portrait original and key photo_1280, h = min(1280, 900) = 900 and w =
                        // round(900 * 0.667) = 600.
                        if (width >= height) {
                            w = min(srcWidth, width)
                            h = Math.round(w.toFloat() / scale)
                        } else {
                            h = min(srcWidth, height)
                            w = Math.round(h * scale)
                        }
                        Image(w, h, url)
                    } else {
                        null
                    }
                }
                .filterNotNull()
                .toMutableList()
        // Images keep the JSONObject's key iteration order, and no sorting by size happens here.
        return ImageList(images)
    }

    @Throws(JSONException::class)
    private fun parseImagesWithScale(json: JSONObject?, scale: Float): ImageList {
        if (json == null) return ImageList()

        val images = json.keys()
                .asSequence()
                .map {
                    val m = PHOTO_PATTERN.matcher(it)
                    if (m.matches() && m.groupCount() == 2) {
                        val srcWidth = m.group(1).toInt()
                        val url = json.getString(it)
                        val w = srcWidth
                        val h = Math.round(w.toFloat() / scale)
                        Image(w, h, url)
                    } else {
                        null
                    }
                }
                .filterNotNull()
                .toMutableList()
        return ImageList(images)
    }
}
