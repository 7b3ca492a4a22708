/*
 * Pairs a dialog with the profiles of its members so both travel together through the stream
 * serializer, written and read back dialog first.
 */
package com.vk.im.engine.models.dialogs

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.ProfilesInfo

class DialogExt(
    var dialog: Dialog,
    val members: ProfilesInfo

) : Serializer.StreamParcelableAdapter() {

    /**
     * Both parts must be present in the stream; a null for either throws from the non-null
     * assertion.
     */
    private constructor(serializer: Serializer) : this(
        serializer.readStreamParcelable<Dialog>(Dialog::class.java.classLoader)!!,
        serializer.readStreamParcelable<ProfilesInfo>(ProfilesInfo::class.java.classLoader)!!
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeStreamParcelable(dialog)
        serializer.writeStreamParcelable(members)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is DialogExt -> false
            else -> (dialog == other.dialog && members == other.members)
        }
    }

    /**
     * Dialog is mutable, so reassigning it changes both equality and this hash.
     */
    override fun hashCode(): Int {
        return 31 * dialog.hashCode() + members.hashCode()
    }

    override fun toString(): String {
        return "DialogExt(dialog=$dialog, members=$members)"
    }

    companion object {
        @JvmField val CREATOR = object : Serializer.CreatorAdapter<DialogExt>() {
            override fun createFromSerializer(serializer: Serializer) = DialogExt(serializer)
            override fun newArray(size: Int) = arrayOfNulls<DialogExt>(size)
        }
    }

}
