/*
 * Holds a conversation bar (name, text, icon and a list of buttons) and converts it to and from a
 * Serializer stream or an Android Parcel. The bar writes its three strings and then its button
 * list. Each Button writes its text, the layout id, the type id, the link and the callback data.
 * The Serializer constructors read the fields back in the same order, so writing and reading must
 * change together. Parcels go through Serializer.fromParcel, so both paths use one format.
 */
package com.vk.im.engine.models.dialogs

import android.os.Parcel
import com.vk.core.serialize.Serializer

data class ConversationBar(
    val name: String = "",
    val text: String = "",
    val icon: String = "",
    val buttons: List<Button> = emptyList()
) : Serializer.StreamParcelable {

    /**
     * The order of these writes must match the Serializer constructor below, or previously written
     * data reads back wrong.
     */
    override fun serializeTo(s: Serializer) {
        s.writeString(name)
        s.writeString(text)
        s.writeString(icon)
        s.writeList(buttons)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(parcel))
    }

    override fun describeContents(): Int = 0

    /**
     * Reads the fields in serializeTo order, and each !! turns a null string or list into a
     * NullPointerException.
     */
    constructor(s: Serializer) : this(
        name = s.readString()!!,
        text = s.readString()!!,
        icon = s.readString()!!,
        buttons = s.readArrayList(Button.CREATOR)!!
    )

    enum class ButtonType(val id: Int) {
        UNKNOWN(0),
        LINK(1),
        CALLBACK(2);

        companion object {
            /**
             * Scans the constants for a matching id, so an unlisted id such as 3 throws instead of
             * mapping to UNKNOWN.
             */
            fun fromId(id: Int): ButtonType {
                return values().firstOrNull { it.id == id }
                    ?: throw IllegalArgumentException("Unknown id=$id")
            }
        }
    }

    enum class ButtonLayout(val id: Int) {
        PRIMARY(0),
        SECONDARY(1);

        companion object {
            fun fromId(id: Int): ButtonLayout {
                return values().firstOrNull { it.id == id }
                    ?: throw IllegalArgumentException("Unknown id=$id")
            }
        }
    }

    data class Button(
        val text: String = "",
        val layout: ButtonLayout = ButtonLayout.PRIMARY,
        val type: ButtonType = ButtonType.LINK,
        val link: String = "",
        val callbackData: String = ""
    ) : Serializer.StreamParcelable {

        override fun serializeTo(s: Serializer) {
            s.writeString(text)
            // Enums are stored by their id rather than their ordinal, so the ids must stay stable
            // for fromId to decode them.
            s.writeInt(layout.id)
            s.writeInt(type.id)
            s.writeString(link)
            s.writeString(callbackData)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            serializeTo(Serializer.fromParcel(parcel))
        }

        override fun describeContents(): Int = 0

        constructor(s: Serializer) : this(
            text = s.readString()!!,
            layout = ButtonLayout.fromId(s.readInt()),
            type = ButtonType.fromId(s.readInt()),
            link = s.readString()!!,
            callbackData = s.readString()!!
        )

        companion object {
            // readArrayList in the outer constructor uses this to rebuild each Button.
            @JvmField val CREATOR = object : Serializer.Creator<Button> {
                override fun createFromSerializer(s: Serializer) = Button(s)
                override fun newArray(size: Int) = arrayOfNulls<Button>(size)
            }
        }
    }

    companion object {
        @JvmField val CREATOR = object : Serializer.Creator<ConversationBar> {
            override fun createFromSerializer(s: Serializer) = ConversationBar(s)
            override fun newArray(size: Int) = arrayOfNulls<ConversationBar>(size)
        }
    }
}
