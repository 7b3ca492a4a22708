/*
 * Holds a chat's title, avatar, owner, member snapshot, status flags and permission flags, plus
 * values derived from them. serializeTo writes twelve fields in a fixed order, and the private
 * constructor reads them back in that order, asserting non-null for the object fields. A reordered
 * or missing field therefore breaks reading. CREATOR routes both Parcel and stream reads into that
 * constructor.
 */
package com.vk.im.engine.models.dialogs

import android.os.Parcel

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member

data class ChatSettings(
        val title: String = "",
        val avatar: ImageList = ImageList(),
        val owner: Member = Member(),
        val membersCount: Int = 0,
        val membersActive: List<Member> = emptyList(),
        val isChannel: Boolean = false,
        val isKicked: Boolean = false,
        val isLeft: Boolean = false,
        val canInvite: Boolean = false,
        val canChangeInfo: Boolean = false,
        val canChangePinnedMsg: Boolean = false,
        val canPromoteUsers: Boolean = false
) : Serializer.StreamParcelable {

    /**
     * Body properties are computed at construction and are left out of data-class equals, hashCode
     * and copy parameters; copy still recomputes them through the primary constructor.
     */
    val notChannel = !isChannel
    val active = !isLeft && !isKicked
    val notLeft = !isLeft
    /**
     * True only for leaving without a kick: isLeft=true with isKicked=false gives true, and
     * isLeft=true with isKicked=true gives false.
     */
    val leftNotKicked = isLeft && !isKicked

    val hasAvatar: Boolean
        get() = avatar.isNotEmpty()
    /**
     * Compares owner with the DialogMember's wrapped member using Member equality.
     */
    fun isOwner(member: DialogMember): Boolean = owner == member.member

    /**
     * Needs both a positive count and a non-empty list; membersCount=5 with an empty membersActive
     * still gives false.
     */
    val hasActiveMembers: Boolean
        get() = membersCount > 0 && membersActive.isNotEmpty()

    override fun serializeTo(s: Serializer) {
        s.writeString(title)
        s.writeStreamParcelable(avatar)
        s.writeStreamParcelable(owner)
        s.writeInt(membersCount)
        // Read back with Member.CREATOR, so every element is rebuilt as a Member.
        s.writeList(membersActive)
        s.writeBoolean(isChannel)
        s.writeBoolean(isKicked)
        s.writeBoolean(isLeft)
        s.writeBoolean(canInvite)
        s.writeBoolean(canChangeInfo)
        s.writeBoolean(canChangePinnedMsg)
        s.writeBoolean(canPromoteUsers)
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))
    companion object {
        @JvmField
        val CREATOR = object : Serializer.StreamCreator<ChatSettings> {
            override fun createFromSerializer(s: Serializer) = ChatSettings(s)
            override fun newArray(size: Int): Array<ChatSettings?> = arrayOfNulls(size)
        }
    }

    /**
     * Each !! throws if the stream yields null where a value is required, for example when data
     * was written in a different field order.
     */
    private constructor(s: Serializer) : this(
            title = s.readString()!!,
            avatar = s.readStreamParcelable<ImageList>(ImageList::class.java.classLoader)!!,
            owner = s.readStreamParcelable<Member>(Member::class.java.classLoader)!!,
            membersCount = s.readInt(),
            membersActive = s.readList(Member.CREATOR)!!,
            isChannel = s.readBoolean(),
            isKicked = s.readBoolean(),
            isLeft = s.readBoolean(),
            canInvite = s.readBoolean(),
            canChangeInfo = s.readBoolean(),
            canChangePinnedMsg = s.readBoolean(),
            canPromoteUsers = s.readBoolean()
    )

}
