/*
 * Holds a set of words together with the stickers matched to them, split into the user's own
 * stickers and promoted ones, and moves that set between JSON, a binary stream and lookups by
 * sticker id. fromJson builds it from a server object, while serializeTo and CREATOR write and
 * read the three arrays in the same order. withUserStickers swaps in a new user list and carries
 * over suggestionKey, which neither JSON nor the stream carries.
 */
package com.vk.dto.stickers

import com.vk.core.serialize.Serializer
import org.json.JSONException
import org.json.JSONObject

class StickersDictionaryItem(
    val words: Array<String>,
    val userStickers: Array<StickerItem?>,
    val promotedStickers: Array<StickerItem?>
) : Serializer.StreamParcelableAdapter() {
    /**
     * Set by callers after construction; serializeTo does not write it, so an instance read back
     * through CREATOR has it null.
     */
    var suggestionKey: String? = null

    override fun serializeTo(serializer: Serializer) {
        serializer.writeStringArray(words)
        serializer.writeArray(userStickers)
        serializer.writeArray(promotedStickers)
    }

    /**
     * Searches user stickers before promoted ones, so if both arrays hold the same id the user's
     * entry wins; null slots never match because of the safe call.
     */
    fun findSticker(stickerId: Int): StickerItem? {
        userStickers.forEach {
            if (it?.stickerId == stickerId) {
                return it
            }
        }
        promotedStickers.forEach {
            if (it?.stickerId == stickerId) {
                return it
            }
        }
        return null
    }

    // A sticker the user already has is never reported as promoted.
    fun isPromoted(stickerId: Int): Boolean {
        userStickers.forEach {
            if (it?.stickerId == stickerId) {
                return false
            }
        }
        promotedStickers.forEach {
            if (it?.stickerId == stickerId) {
                return true
            }
        }
        return false
    }

    fun withUserStickers(userStickers: Array<StickerItem?>): StickersDictionaryItem {
        return StickersDictionaryItem(words, userStickers, promotedStickers).also {
            it.suggestionKey = suggestionKey
        }
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<StickersDictionaryItem> =
            object : Serializer.CreatorAdapter<StickersDictionaryItem>() {
                // Reads in the order serializeTo writes: words, user stickers, then promoted
                // stickers; a null array from the stream throws at the !! checks.
                override fun createFromSerializer(serializer: Serializer): StickersDictionaryItem {
                    val words = serializer.readStringArray()
                    val userStickers = serializer.readArray(StickerItem.CREATOR)
                    val promotedStickers = serializer.readArray(StickerItem.CREATOR)
                    return StickersDictionaryItem(
                        words!!,
                        userStickers!!,
                        promotedStickers!!
                    )
                }

                override fun newArray(size: Int): Array<StickersDictionaryItem?> {
                    return arrayOfNulls(size)
                }
            }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(it: JSONObject): StickersDictionaryItem {
            val wordsJs = it.optJSONArray("words")
            // A missing words key gives an empty array rather than an error; the two sticker keys
            // below behave the same way.
            val words = Array(wordsJs?.length() ?: 0) { wordsJs?.getString(it).orEmpty() }

            val userStickersJs = it.optJSONArray("user_stickers")
            // Each element must be a JSON object, since getJSONObject throws JSONException
            // otherwise.
            val userStickers =
                Array<StickerItem?>(userStickersJs?.length() ?: 0) { StickerItem.fromJson(userStickersJs?.getJSONObject(it)!!) }

            val promotedStickersJs = it.optJSONArray("promoted_stickers")
            val promotedStickers =
                Array<StickerItem?>(promotedStickersJs?.length() ?: 0) { StickerItem.fromJson(promotedStickersJs?.getJSONObject(it)!!) }

            return StickersDictionaryItem(words, userStickers, promotedStickers)
        }
    }
}
