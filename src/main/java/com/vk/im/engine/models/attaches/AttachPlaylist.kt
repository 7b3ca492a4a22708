/*
 * Models a playlist attachment that carries owner, id, title, artist, type, count, a thumbnail
 * image list and an access key, plus the local id and sync state every Attach has. It moves
 * between processes through the Serializer. serializeTo writes the fields in a fixed order,
 * writeToParcel wraps a Parcel in a Serializer and calls it, and CREATOR rebuilds an instance
 * through the private constructor, which reads the same order back. Equality and hashing cover all
 * ten fields.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.ImageList

class AttachPlaylist(
    override var ownerId: Int = 0,
    var id: Int = 0,
    var title: String = "",
    var artist: String = "",
    var type: Int = 0,
    var count: Int = 0,
    var thumb: ImageList = ImageList(),
    var accessKey: String = ""
) : Attach {

    /**
     * This is not a constructor parameter, so the copy constructor and the serializer constructor
     * set it after calling this().
     */
    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE

    /**
     * Built from ownerId and id: ownerId 5 with id 7 ends the query with audio_playlist5_7.
     */
    override val url: String
        get() = "https://vk.com/audios${ownerId}?z=audio_playlist${ownerId}_$id"

    constructor(other: AttachPlaylist) : this() {
        localId = other.localId
        syncState = other.syncState
        ownerId = other.ownerId
        id = other.id
        title = other.title
        artist = other.artist
        type = other.type
        count = other.count
        // Assigns the same ImageList reference, so the copy and the original share one thumb
        // object.
        thumb = other.thumb
        accessKey = other.accessKey
    }

    /**
     * Must read in exactly the order serializeTo writes, with id before ownerId, unlike the
     * constructor parameters. A null string or thumb read throws through !!.
     */
    private constructor(serializer: Serializer) : this() {
        localId = serializer.readInt()
        syncState = AttachSyncState.fromInt(serializer.readInt())
        id = serializer.readInt()
        ownerId = serializer.readInt()
        title = serializer.readString()!!
        artist = serializer.readString()!!
        type = serializer.readInt()
        count = serializer.readInt()
        thumb = serializer.readStreamParcelable<ImageList>(ImageList::class.java.classLoader)!!
        accessKey = serializer.readString()!!
    }

    override fun describeContents(): Int =
            0

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(localId)
        serializer.writeInt(syncState.toInt())
        serializer.writeInt(id)
        serializer.writeInt(ownerId)
        serializer.writeString(title)
        serializer.writeString(artist)
        serializer.writeInt(type)
        serializer.writeInt(count)
        serializer.writeStreamParcelable(thumb)
        serializer.writeString(accessKey)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) =
            serializeTo(Serializer.fromParcel(parcel))

    override fun equals(other: Any?): Boolean =
            when {
                this === other                 -> true
                other !is AttachPlaylist       -> false
                localId != other.localId       -> false
                syncState != other.syncState   -> false
                id != other.id                 -> false
                ownerId != other.ownerId       -> false
                title != other.title           -> false
                artist != other.artist         -> false
                type != other.type             -> false
                count != other.count           -> false
                thumb != other.thumb           -> false
                accessKey != other.accessKey   -> false
                else                           -> true
            }

    /**
     * Uses 31 as the multiplier over the same fields that equals compares, so equal objects get
     * equal hashes. With localId 2, the second step starts from 62 plus the sync state's hash.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + ownerId
        result = 31 * result + title.hashCode()
        result = 31 * result + artist.hashCode()
        result = 31 * result + type
        result = 31 * result + count
        result = 31 * result + thumb.hashCode()
        result = 31 * result + accessKey.hashCode()
        return result
    }

    /**
     * Leaves out title, artist, thumb and accessKey.
     */
    override fun toString(): String =
            "AttachPlaylist(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, type=$type, count=$count)"

    companion object {
        /**
         * Exposes CREATOR to Java callers as a plain static field.
         */
        @JvmField
        val CREATOR = object : Serializer.Creator<AttachPlaylist> {
            override fun createFromSerializer(serializer: Serializer): AttachPlaylist =
                    AttachPlaylist(serializer)

            override fun newArray(size: Int): Array<AttachPlaylist?> =
                    arrayOfNulls(size)
        }
    }
}
