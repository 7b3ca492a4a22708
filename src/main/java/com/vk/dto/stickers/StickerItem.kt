/*
 * Describes one sticker by its id, two optional image sets, an optional animation URL and an
 * allowed flag. Instances come from JSON through fromJson or from a Serializer stream through
 * CREATOR. serializeTo writes the fields in the same order CREATOR reads them. Identity depends
 * only on stickerId, so two items with the same id count as equal even when their images or URLs
 * differ.
 */
package com.vk.dto.stickers

import android.text.TextUtils

import com.vk.core.serialize.Serializer
import com.vk.dto.common.NotificationImage

import org.json.JSONObject

class StickerItem(
    val stickerId: Int,
    val image: NotificationImage?,
    val imageWithBackground: NotificationImage?,
    val animationUrl: String?,
    val allowed: Boolean
) : Serializer.StreamParcelableAdapter() {
    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<StickerItem> = object : Serializer.CreatorAdapter<StickerItem>() {
            override fun createFromSerializer(serializer: Serializer): StickerItem {
                // The reads follow the exact write order in serializeTo (int, image, background
                // image, string, boolean), and any reordering on one side breaks the other.
                return StickerItem(
                    serializer.readInt(),
                    serializer.readStreamParcelable(NotificationImage::class.java.classLoader) as NotificationImage?,
                    serializer.readStreamParcelable(NotificationImage::class.java.classLoader) as NotificationImage?,
                    serializer.readString(),
                    serializer.readBoolean()
                )
            }

            override fun newArray(size: Int): Array<StickerItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Missing keys fall back to defaults: sticker_id becomes 0, and absent image arrays leave
         * the images null. A missing animation_url makes optString return an empty string, which
         * hasAnimationUrl reports as false. A missing is_allowed counts as allowed.
         */
        @JvmStatic
        fun fromJson(obj: JSONObject): StickerItem {
            return StickerItem(
                obj.optInt("sticker_id"),
                obj.optJSONArray("images")?.let { NotificationImage.fromJson(it) },
                obj.optJSONArray("images_with_background")?.let { NotificationImage.fromJson(it) },
                obj.optString("animation_url"),
                obj.optBoolean("is_allowed", true)
            )
        }
    }

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(stickerId)
        serializer.writeStreamParcelable(image)
        serializer.writeStreamParcelable(imageWithBackground)
        serializer.writeString(animationUrl)
        serializer.writeBoolean(allowed)
    }

    fun getImageWithBackgroundUrl(size: Int): String? {
        return imageWithBackground?.findUrl(size)
    }

    fun getImageUrl(size: Int): String? {
        // Unlike getImageWithBackgroundUrl, this lookup passes a second argument, 1.1f, to
        // findUrl.
        return image?.findUrl(size, 1.1f)
    }

    fun hasAnimationUrl(): Boolean {
        return !TextUtils.isEmpty(animationUrl)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means an instance never equals an object of a subclass or any
        // other type.
        if (javaClass != other?.javaClass) return false

        other as StickerItem

        if (stickerId != other.stickerId) return false

        return true
    }

    /**
     * Returns the id itself, which keeps hashCode consistent with equals, since equals also
     * compares only stickerId.
     */
    override fun hashCode(): Int {
        return stickerId
    }

    override fun toString(): String {
        return "StickerItem(id=$stickerId)"
    }
}
