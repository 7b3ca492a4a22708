/*
 * A Msg for a chat avatar change. It adds one ImageList, which follows the base fields in the
 * serialized stream through the writeExtra and readExtra hooks.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.ImageList

class MsgChatAvatarUpdate : Msg {
    var avatar: ImageList = ImageList()

    constructor() : super()

    /**
     * Base fields come from copyFrom. The avatar is taken through ImageList.copy() rather than by
     * sharing the source's reference.
     */
    constructor(update: MsgChatAvatarUpdate) : super() {
        super.copyFrom(update)
        avatar = update.avatar.copy()
    }

    /**
     * readFromSerializer runs in the body, after avatar's initializer, so the value that readExtra
     * reads is not overwritten.
     */
    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    override fun copy(): Msg = MsgChatAvatarUpdate(this)

    override fun writeExtra(s: Serializer) {
        super.writeExtra(s)

        with(s) {
            writeStreamParcelable(avatar)
        }
    }

    override fun readExtra(s: Serializer) {
        super.readExtra(s)

        with(s) {
            // !! throws if the stream holds no ImageList here.
            avatar = readStreamParcelable<ImageList>(ImageList::class.java.classLoader)!!
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgChatAvatarUpdate) return false
        if (!super.equals(other)) return false

        if (avatar != other.avatar) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + avatar.hashCode()
        return result
    }

    override fun toString(): String {
        // Only the avatar is printed; the base fields are left out.
        return "MsgChatAvatarUpdate(avatar=$avatar)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgChatAvatarUpdate> = object : Serializer.Creator<MsgChatAvatarUpdate> {
            override fun createFromSerializer(s: Serializer): MsgChatAvatarUpdate = MsgChatAvatarUpdate(s)
            override fun newArray(size: Int): Array<MsgChatAvatarUpdate?> = arrayOfNulls(size)
        }
    }

}
