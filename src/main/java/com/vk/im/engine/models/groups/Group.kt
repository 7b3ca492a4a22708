/*
 * Group profile model with an id, title, avatar images, type, verification and message-receive
 * flags, and a mutable sync timestamp. It is written and read through the Serializer stream
 * format. serializeTo and the private Serializer constructor mirror each other field by field, and
 * CREATOR uses that constructor when unparcelling. getAvatarImage picks one image from the avatar
 * list for a requested width and height.
 */
package com.vk.im.engine.models.groups

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Actionable
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.utils.CollectionUtils

data class Group(
        override val id: Int = 0,

        val title: String = "",

        val avatar: ImageList = ImageList(),

        val type: GroupType = GroupType.GROUP,

        val isVerified: Boolean = false,

        val isMsgReceiveEnabled: Boolean = false,

        /**
         * Time of last synchronization
         */
        var syncTime: Long = 0
) : Serializer.StreamParcelable, Actionable {

    /**
     * Reads must follow the exact order of serializeTo: id, title, avatar, type code, the two
     * flags, then syncTime.
     */
    private constructor(s: Serializer) : this(
            id = s.readInt(),
            title = s.readString()!!,
            avatar = s.readStreamParcelable<ImageList>(ImageList::class.java.classLoader)!!,
            type = GroupType.fromValue(s.readInt()),
            isVerified = s.readBoolean(),
            isMsgReceiveEnabled = s.readBoolean(),
            syncTime = s.readLong())


    val isAvatarEmpty: Boolean get() = avatar.isEmpty()


    fun getAvatarImage(width: Int, height: Int): Image? {
        return CollectionUtils.selectImage(avatar, width, height)
    }


    override fun serializeTo(s: Serializer) {
        s.writeInt(id)
        s.writeString(title)
        s.writeStreamParcelable(avatar)
        s.writeInt(type.type)
        s.writeBoolean(isVerified)
        s.writeBoolean(isMsgReceiveEnabled)
        s.writeLong(syncTime)
    }

    /**
     * Parcel writes go through the same serializeTo, so the parcel and stream layouts are
     * identical.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(parcel))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<Group> = object : Serializer.CreatorAdapter<Group>() {
            override fun createFromSerializer(s: Serializer): Group {
                return Group(s)
            }

            override fun newArray(size: Int): Array<Group?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The new Group shares the same avatar ImageList object as the source group.
     */
    constructor(group: Group) : this(
            id = group.id,
            title = group.title,
            avatar = group.avatar,
            type = group.type,
            isVerified = group.isVerified,
            isMsgReceiveEnabled = group.isMsgReceiveEnabled,
            syncTime = group.syncTime)

}
