/*
 * Holds three nullable strings that are written to a Serializer as title, subtitle and message,
 * and CREATOR rebuilds the object by reading three strings back in that same order. Equality and
 * hashing compare all three values.
 */
package com.vk.dto.masks

import android.text.TextUtils

import com.vk.core.serialize.Serializer

class MaskDisableReason(
    val title: String?,
    val subtitle: String?,
    val message: String?
): Serializer.StreamParcelableAdapter() {

    /**
     * The write order must match the three readString calls in createFromSerializer, or fields
     * would silently swap on restore.
     */
    override fun serializeTo(s: Serializer) {
        s.writeString(title)
        s.writeString(subtitle)
        s.writeString(message)
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so this returns false for either.
     */
    fun hasMessage(): Boolean {
        return !TextUtils.isEmpty(message)
    }

    fun hasTitle(): Boolean {
        return !TextUtils.isEmpty(title)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MaskDisableReason

        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MaskDisableReason> = object : Serializer.CreatorAdapter<MaskDisableReason>() {
            override fun createFromSerializer(s: Serializer): MaskDisableReason? {
                return MaskDisableReason(
                    s.readString(),
                    s.readString(),
                    s.readString()
                )
            }

            override fun newArray(size: Int): Array<MaskDisableReason?> {
                return arrayOfNulls(size)
            }
        }
    }
}
