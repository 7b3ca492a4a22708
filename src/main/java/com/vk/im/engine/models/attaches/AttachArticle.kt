/*
 * Models an article attachment of a message as a mutable value: identity fields, text, view count,
 * favourite flag and preview images. It can be built empty, from id, owner, url and title, or as a
 * copy of another article. It round-trips through the Serializer by writing and reading its fields
 * in one fixed order, and writeToParcel routes Parcel writes through the same serializeTo. The
 * state string drives the four is-flags, and only the exact lowercase values match.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Image

/**
 * Article (long read) attachment. [state] is the API's article state: "available", "protected", "banned" or "deleted".
 */
class AttachArticle : AttachWithId {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var id: Int = 0
    override var ownerId: Int = 0
    override var url: String = ""
    var title: String = ""
    var subtitle: String = ""
    var viewUrl: String = ""
    var accessKey: String = ""
    var state: String = STATE_AVAILABLE
    var views: Int = 0
    var isFavorite: Boolean = false
    var image: List<Image> = ArrayList()

    val isAvailable: Boolean
        get() = state == STATE_AVAILABLE
    val isProtected: Boolean
        get() = state == "protected"
    val isBanned: Boolean
        get() = state == "banned"
    val isDeleted: Boolean
        get() = state == "deleted"

    constructor()

    constructor(id: Int, ownerId: Int, url: String, title: String) {
        this.id = id
        this.ownerId = ownerId
        this.url = url
        this.title = title
    }

    /**
     * Copies every field. The image list is a new ArrayList holding the same Image objects, so
     * adding or removing images in the copy leaves the source's list alone.
     */
    constructor(a: AttachArticle) {
        localId = a.localId
        syncState = a.syncState
        id = a.id
        ownerId = a.ownerId
        url = a.url
        title = a.title
        subtitle = a.subtitle
        viewUrl = a.viewUrl
        accessKey = a.accessKey
        state = a.state
        views = a.views
        isFavorite = a.isFavorite
        image = ArrayList(a.image)
    }

    /**
     * Reads fields in exactly the order serializeTo writes them; changing either side alone
     * misreads every field after the change. A null string read from the stream throws here
     * because of the !! checks.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        id = s.readInt()
        ownerId = s.readInt()
        url = s.readString()!!
        title = s.readString()!!
        subtitle = s.readString()!!
        viewUrl = s.readString()!!
        accessKey = s.readString()!!
        state = s.readString()!!
        views = s.readInt()
        isFavorite = s.readBoolean()
        image = s.readArrayList(Image.CREATOR)!!
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeString(url)
        s.writeString(title)
        s.writeString(subtitle)
        s.writeString(viewUrl)
        s.writeString(accessKey)
        s.writeString(state)
        s.writeInt(views)
        s.writeBoolean(isFavorite)
        s.writeList(image)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachArticle
        return localId == other.localId && syncState == other.syncState && id == other.id && ownerId == other.ownerId &&
                url == other.url && title == other.title && subtitle == other.subtitle && viewUrl == other.viewUrl &&
                accessKey == other.accessKey && state == other.state && views == other.views &&
                isFavorite == other.isFavorite && image == other.image
    }

    /**
     * Hashes only part of what equals compares (ids, sync state, url, title and state), so equal
     * articles still hash alike. Articles that differ only in fields such as views share a hash.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + ownerId
        result = 31 * result + url.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String =
            "AttachArticle(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, state=$state)"

    companion object {
        /**
         * Default of state, so a freshly built article reports isAvailable as true.
         */
        private const val STATE_AVAILABLE = "available"

        @JvmField
        val CREATOR: Serializer.Creator<AttachArticle> = object : Serializer.Creator<AttachArticle> {
            override fun createFromSerializer(s: Serializer) = AttachArticle(s)
            override fun newArray(size: Int) = arrayOfNulls<AttachArticle>(size)
        }
    }
}
