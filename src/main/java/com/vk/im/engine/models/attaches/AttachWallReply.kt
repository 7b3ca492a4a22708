/*
 * Holds a reply to a wall post as a mutable attachment model: the post fields plus a commentId
 * that identifies the reply. It copies, compares and hashes field by field. serializeTo writes its
 * Serializer layout, and the private constructor behind CREATOR reads it back in the same order.
 * writeToParcel reuses serializeTo.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.SourceType

/**
 * Post reply on a wall.
 */
class AttachWallReply : Attach {
    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var ownerId: Int = 0
    var accessKey: String = ""

    /**
     * commentId comes right after syncState in the serialized layout and in both equals and
     * hashCode.
     */
    var commentId: Int = 0
    var postId: Int = 0
    var sourceType: SourceType = SourceType.UNKNOWN
    var sourceId: Int = 0
    var title: String = ""
    var text: String = ""

    constructor()

    /**
     * Copies the listed fields one by one from reply, commentId included.
     */
    constructor(reply: AttachWallReply) {
        localId = reply.localId
        syncState = reply.syncState
        commentId = reply.commentId
        postId = reply.postId
        ownerId = reply.ownerId
        sourceType = reply.sourceType
        sourceId = reply.sourceId
        title = reply.title
        text = reply.text
    }

    /**
     * Adds the comment as a reply query parameter to the post path: ownerId 5, postId 10 and
     * commentId 77 give a path ending in wall5_10?reply=77.
     */
    override val url: String
        get() = "https://vk.com/wall${ownerId}_$postId?reply=$commentId"

    /**
     * Compares commentId as well as the post fields, so two replies under the same post differ
     * when their comment ids differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachWallReply
        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (commentId != other.commentId) return false
        if (postId != other.postId) return false
        if (ownerId != other.ownerId) return false
        if (sourceType != other.sourceType) return false
        if (sourceId != other.sourceId) return false
        if (title != other.title) return false
        if (text != other.text) return false
        return true
    }

    /**
     * Combines the fields in the same order as equals, with the factor 31, so equal replies hash
     * equally. Int overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + commentId
        result = 31 * result + postId
        result = 31 * result + ownerId
        result = 31 * result + sourceType.hashCode()
        result = 31 * result + sourceId
        result = 31 * result + title.hashCode()
        result = 31 * result + text.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    /**
     * Writes seven ints and then two strings. The private constructor depends on this exact order,
     * so a field added here must be read at the same position there.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(commentId)
        s.writeInt(postId)
        s.writeInt(ownerId)
        s.writeInt(sourceType.typeAsInt)
        s.writeInt(sourceId)
        s.writeString(title)
        s.writeString(text)
    }

    override fun toString(): String {
        return "AttachWallReply(localId=$localId, syncState=$syncState, commentId=$commentId, postId=$postId, ownerId=$ownerId, sourceType=$sourceType, sourceId=$sourceId)"
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Mirrors serializeTo step by step. Each !! throws if the serializer returns null for title or
     * text.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        commentId = s.readInt()
        postId = s.readInt()
        ownerId = s.readInt()
        sourceType = SourceType.fromTypeAsInt(s.readInt())
        sourceId = s.readInt()
        title = s.readString()!!
        text = s.readString()!!
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AttachWallReply> = object : Serializer.Creator<AttachWallReply> {
            override fun createFromSerializer(s: Serializer): AttachWallReply {
                return AttachWallReply(s)
            }

            override fun newArray(size: Int): Array<AttachWallReply?> {
                return arrayOfNulls(size)
            }
        }
    }
}
