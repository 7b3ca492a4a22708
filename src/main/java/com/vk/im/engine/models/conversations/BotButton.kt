/*
 * Describes one button of a bot keyboard and stores it with Serializer. serializeTo and the
 * private reading constructor must keep the same field order. rowCount, the only mutable field, is
 * written last.
 */
package com.vk.im.engine.models.conversations

import android.os.Parcel
import com.vk.core.serialize.Serializer

/**
 * A bot keyboard button. [rowCount] is how many columns it spans.
 */
class BotButton(
    val text: String,
    val type: ButtonType,
    val iconUrl: String,
    val payload: String,
    val color: ButtonColor
) : Serializer.StreamParcelable {

    var rowCount: Int = 1
        private set

    /**
     * The only way code outside the class can change rowCount, since its property setter is
     * private.
     */
    fun setRowCount(rowCount: Int) {
        this.rowCount = rowCount
    }

    /**
     * Type and colour come back by ordinal, so reordering ButtonType or ButtonColor changes the
     * meaning of stored buttons, and an ordinal past the end throws.
     */
    private constructor(s: Serializer) : this(
        s.readString()!!,
        ButtonType.values()[s.readInt()],
        s.readString()!!,
        s.readString()!!,
        ButtonColor.values()[s.readInt()]
    ) {
        rowCount = s.readInt()
    }

    override fun serializeTo(s: Serializer) {
        s.writeString(text)
        s.writeInt(type.ordinal)
        s.writeString(iconUrl)
        s.writeString(payload)
        s.writeInt(color.ordinal)
        s.writeInt(rowCount)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))

    override fun equals(other: Any?): Boolean =
        other is BotButton && text == other.text && type == other.type && iconUrl == other.iconUrl &&
            payload == other.payload && color == other.color && rowCount == other.rowCount

    /**
     * Leaves out iconUrl and color, which equals also checks, so equal buttons still get equal
     * hashes.
     */
    override fun hashCode(): Int = ((text.hashCode() * 31 + type.hashCode()) * 31 + payload.hashCode()) * 31 + rowCount

    override fun toString(): String = "BotButton(text='$text', type=$type, color=$color, rowCount=$rowCount)"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<BotButton> = object : Serializer.CreatorAdapter<BotButton>() {
            override fun createFromSerializer(s: Serializer): BotButton = BotButton(s)
            override fun newArray(size: Int): Array<BotButton?> = arrayOfNulls(size)
        }
    }
}
