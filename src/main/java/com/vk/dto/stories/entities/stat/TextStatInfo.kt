/*
 * Holds the content and style of one text element and converts it either to a JSONObject keyed by
 * field name or to a Serializer stream that CREATOR reads back in the same order.
 */
package com.vk.dto.stories.entities.stat

import com.vk.core.serialize.Serializer
import org.json.JSONObject

class TextStatInfo(
    private val text: String,
    private val font: String,
    private val size: Int,
    private val color: String,
    private val background: String,
    private val align: String
) : Serializer.StreamParcelableAdapter() {

    fun toJson() = JSONObject().apply {
        put("text", text)
        put("font", font)
        put("size", size)
        put("color", color)
        put("background", background)
        put("align", align)
    }

    /**
     * The write order is five strings and one int, with size third; createFromSerializer must read
     * in exactly this order or every later field shifts.
     */
    override fun serializeTo(serializer: Serializer) = with(serializer) {
        writeString(text)
        writeString(font)
        writeInt(size)
        writeString(color)
        writeString(background)
        writeString(align)
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<TextStatInfo> = object : Serializer.CreatorAdapter<TextStatInfo>() {
            // A null string read from the stream becomes an empty string, so the non-null
            // constructor parameters always get a value.
            override fun createFromSerializer(serializer: Serializer): TextStatInfo = TextStatInfo(
                serializer.readString().orEmpty(),
                serializer.readString().orEmpty(),
                serializer.readInt(),
                serializer.readString().orEmpty(),
                serializer.readString().orEmpty(),
                serializer.readString().orEmpty()
            )

            override fun newArray(i: Int) = arrayOfNulls<TextStatInfo>(i)
        }
    }
}
