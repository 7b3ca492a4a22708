/*
 * Holds five admin-only restriction flags for a chat and carries them through Serializer, which
 * also backs Parcel writing. serializeTo writes the flags in declaration order, and the private
 * Serializer constructor reads them back in that same order, so the two must change together.
 * CREATOR is the entry point that calls that constructor.
 */
package com.vk.im.engine.models.dialogs

import android.os.Parcel

import com.vk.core.serialize.Serializer

data class ChatRestrictions(
        val onlyAdminsInvite: Boolean = false,
        val onlyAdminsKick: Boolean = false,
        val onlyAdminsEditPinnedMsg: Boolean = false,
        val onlyAdminsEditInfo: Boolean = false,
        val onlyAdminsPromoteUsers: Boolean = false
) : Serializer.StreamParcelable {

    override fun serializeTo(s: Serializer) {
        s.writeBoolean(onlyAdminsInvite)
        s.writeBoolean(onlyAdminsKick)
        s.writeBoolean(onlyAdminsEditPinnedMsg)
        s.writeBoolean(onlyAdminsEditInfo)
        s.writeBoolean(onlyAdminsPromoteUsers)
    }

    override fun describeContents(): Int = 0
    /**
     * Wraps the Parcel in a Serializer, so parcel output uses the same field order as serializeTo.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))
    companion object {
        @JvmField
        val CREATOR = object : Serializer.StreamCreator<ChatRestrictions> {
            override fun createFromSerializer(s: Serializer) = ChatRestrictions(s)
            override fun newArray(size: Int): Array<ChatRestrictions?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads positionally: each readBoolean takes the next stored flag, so a reordered write
     * silently swaps flags instead of failing.
     */
    private constructor(s: Serializer) : this(
            onlyAdminsInvite = s.readBoolean(),
            onlyAdminsKick = s.readBoolean(),
            onlyAdminsEditPinnedMsg = s.readBoolean(),
            onlyAdminsEditInfo = s.readBoolean(),
            onlyAdminsPromoteUsers = s.readBoolean()
    )

}
