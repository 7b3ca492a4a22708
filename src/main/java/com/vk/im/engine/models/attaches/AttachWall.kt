/*
 * Holds a wall post attachment as a mutable model with copying, field-by-field equality and a
 * Serializer or Parcel form. writeToParcel wraps the Parcel and calls serializeTo. CREATOR
 * rebuilds an instance through a private constructor that reads the same fields in the same order.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.SourceType

/**
 * Post on a wall.
 */
class AttachWall : Attach {
    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var ownerId: Int = 0
    var accessKey: String = ""

    var postId: Int = 0
    /**
     * sourceType defaults to UNKNOWN. It is stored as its integer code and mapped back with
     * SourceType.fromTypeAsInt.
     */
    var sourceType: SourceType = SourceType.UNKNOWN
    var sourceId: Int = 0
    var title: String = ""
    var text: String = ""

    constructor()

    /**
     * Copies the listed fields one by one from post. The strings are immutable, so sharing them
     * between the two instances is harmless.
     */
    constructor(post: AttachWall) {
        localId = post.localId
        syncState = post.syncState
        postId = post.postId
        ownerId = post.ownerId
        sourceType = post.sourceType
        sourceId = post.sourceId
        title = post.title
        text = post.text
    }

    /**
     * Joins ownerId and postId with an underscore, so ownerId -3 and postId 45 give a path ending
     * in wall-3_45.
     */
    override val url: String
        get() = "https://vk.com/wall${ownerId}_$postId"

    /**
     * Checks localId, syncState, postId, ownerId, sourceType, sourceId, title and text, in that
     * order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachWall
        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (postId != other.postId) return false
        if (ownerId != other.ownerId) return false
        if (sourceType != other.sourceType) return false
        if (sourceId != other.sourceId) return false
        if (title != other.title) return false
        if (text != other.text) return false
        return true
    }

    /**
     * Combines the same fields as equals, in the same order and with the factor 31, so equal posts
     * get equal hashes.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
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
     * Writes six ints followed by title and text. The private constructor must read them in this
     * exact order, or every later field would be shifted.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(postId)
        s.writeInt(ownerId)
        s.writeInt(sourceType.typeAsInt)
        s.writeInt(sourceId)
        s.writeString(title)
        s.writeString(text)
    }

    override fun toString(): String {
        return "AttachWall(localId=$localId, syncState=$syncState, postId=$postId, ownerId=$ownerId, sourceType=$sourceType, sourceId=$sourceId)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads back in serializeTo order. Each !! throws when the serializer returns null for title
     * or text.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        postId = s.readInt()
        ownerId = s.readInt()
        sourceType = SourceType.fromTypeAsInt(s.readInt())
        sourceId = s.readInt()
        title = s.readString()!!
        text = s.readString()!!
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AttachWall> = object : Serializer.Creator<AttachWall> {
            override fun createFromSerializer(s: Serializer): AttachWall {
                return AttachWall(s)
            }

            override fun newArray(size: Int): Array<AttachWall?> {
                return arrayOfNulls(size)
            }
        }
    }
}
