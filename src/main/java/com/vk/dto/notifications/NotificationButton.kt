/*
 * Holds one button of a notification and writes its label, style and optional action to a
 * Serializer stream, which the CREATOR reads back in the same order, so the two lists must change
 * together.
 */
package com.vk.dto.notifications

import com.vk.core.serialize.Serializer

/**
 * A button under a notification: its label, the server's style name and what it does.
 */
class NotificationButton(
        val label: String,
        val style: String,
        val action: NotificationAction?
) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(s: Serializer) {
        s.writeString(label)
        s.writeString(style)
        s.writeStreamParcelable(action)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<NotificationButton> = object : Serializer.CreatorAdapter<NotificationButton>() {
            // A null string read back becomes empty, keeping label and style non-null.
            override fun createFromSerializer(s: Serializer) = NotificationButton(s.readString() ?: "", s.readString() ?: "",
                    s.readStreamParcelable<NotificationAction>(NotificationButton::class.java.classLoader))

            override fun newArray(size: Int): Array<NotificationButton?> = arrayOfNulls(size)
        }
    }
}
