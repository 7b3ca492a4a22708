/*
 * Holds one camera mask, built by fromJson from a masks answer or by CREATOR from a Serializer
 * stream. serializeTo writes the same 20 fields in the order CREATOR reads them. Every field
 * except isNew is fixed, so a changed download state needs a new instance from withDownloaded,
 * which copies all other fields. Equality, hashing and sameAs look only at id and ownerId, so a
 * mask and its downloaded copy count as the same mask in sets and maps.
 */
package com.vk.dto.masks

import android.text.TextUtils
import com.vk.core.serialize.Serializer
import com.vk.dto.common.Image
import org.json.JSONObject
import sova.api.Group
import sova.x.UserProfile

/**
 * A camera mask of the masks catalogue (masks.get / masks.getById): where its archive is, which
 * engine version it needs, its preview, author, info dialog, action hint and geo zone.
 */
class Mask(
        val id: String,
        val ownerId: Int,
        val sectionId: Int,
        val url: String?,
        val version: Int,
        val requiredVersion: Int,
        val image: Image?,
        private var isNew: Boolean,
        val isIntrigue: Boolean,
        private val dependency: Boolean,
        val isHidden: Boolean,
        /** A story taken with the mask is flagged (StoryUploadParams.setFlagged). */
        val isFlagged: Boolean,
        val sortOrder: Int,
        val actionText: String?,
        val info: Info?,
        val geoZone: MaskGeo?,
        val authorId: Int,
        val authorName: String?,
        val authorPhotoUrl: String?,
        val isDownloaded: Boolean = false
) : Serializer.StreamParcelableAdapter() {

    /** "ownerId_id", the form masks.getById and masks.markAsViewed take. */
    fun getFullId(): String = "${ownerId}_$id"

    /**
     * isNew is the one mutable flag, and neither equals nor hashCode looks at it.
     */
    fun isNew(): Boolean = isNew

    fun setNew(isNew: Boolean) {
        this.isNew = isNew
    }

    /** The mask rests on the camera engine's face model (see MaskManager.isCompatible). */
    fun hasDependency(): Boolean = dependency || needsLocation()

    /**
     * A geo zone alone is enough to make hasDependency true.
     */
    fun needsLocation(): Boolean = geoZone != null

    fun hasInfoDialog(): Boolean = info != null

    /**
     * Zero means fromJson had neither a profile nor a group.
     */
    fun hasAuthor(): Boolean = authorId != 0

    fun hasActionText(): Boolean = !TextUtils.isEmpty(actionText)

    /** The mask as the catalogue gave it (a copy not marked downloaded). */
    fun getOriginal(): Mask = withDownloaded(false)

    /**
     * Copies the current isNew value, so a mask already marked seen stays seen in the copy.
     */
    fun withDownloaded(downloaded: Boolean): Mask = Mask(id, ownerId, sectionId, url, version, requiredVersion, image, isNew,
            isIntrigue, dependency, isHidden, isFlagged, sortOrder, actionText, info, geoZone, authorId, authorName, authorPhotoUrl, downloaded)

    fun copy(): Mask = withDownloaded(isDownloaded)

    /** The same mask of the catalogue (id and owner), whatever its state. */
    fun sameAs(other: Mask?): Boolean = other != null && id == other.id && ownerId == other.ownerId

    /**
     * Ignores isDownloaded and every other field, so getOriginal() equals the mask it came from.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Mask) return false
        return id == other.id && ownerId == other.ownerId
    }

    /**
     * Combines the same two fields equals compares; for example, an id with hash h and ownerId -5
     * gives 31 * h - 5.
     */
    override fun hashCode(): Int = 31 * id.hashCode() + ownerId

    /**
     * The write order must match the argument order CREATOR reads, so adding a field means
     * changing both.
     */
    override fun serializeTo(s: Serializer) {
        s.writeString(id)
        s.writeInt(ownerId)
        s.writeInt(sectionId)
        s.writeString(url)
        s.writeInt(version)
        s.writeInt(requiredVersion)
        s.writeStreamParcelable(image)
        s.writeBoolean(isNew)
        s.writeBoolean(isIntrigue)
        s.writeBoolean(dependency)
        s.writeBoolean(isHidden)
        s.writeBoolean(isFlagged)
        s.writeInt(sortOrder)
        s.writeString(actionText)
        s.writeStreamParcelable(info)
        s.writeStreamParcelable(geoZone)
        s.writeInt(authorId)
        s.writeString(authorName)
        s.writeString(authorPhotoUrl)
        s.writeBoolean(isDownloaded)
    }

    /** The dialog a mask shows when picked: a title, a message and an optional link. */
    class Info(val title: String?, val message: String?, val link: String?) : Serializer.StreamParcelableAdapter() {
        /**
         * False for both null and empty strings, as TextUtils.isEmpty treats them alike.
         */
        fun hasTitle(): Boolean = !TextUtils.isEmpty(title)

        fun hasLink(): Boolean = !TextUtils.isEmpty(link)

        override fun serializeTo(s: Serializer) {
            s.writeString(title)
            s.writeString(message)
            s.writeString(link)
        }

        companion object {
            @JvmField
            val CREATOR: Serializer.Creator<Info> = object : Serializer.CreatorAdapter<Info>() {
                override fun createFromSerializer(s: Serializer): Info = Info(s.readString(), s.readString(), s.readString())

                override fun newArray(size: Int): Array<Info?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        /** The newest mask engine version this app's camera runs. */
        private const val SUPPORTED_VERSION = 1

        /**
         * Exposes the private constant to Java callers as a static method.
         */
        @JvmStatic
        fun getSupportedVersion(): Int = SUPPORTED_VERSION

        @JvmField
        val CREATOR: Serializer.Creator<Mask> = object : Serializer.CreatorAdapter<Mask>() {
            // Reads the constructor arguments in the order serializeTo wrote them; the id is
            // required, and a null one throws here.
            override fun createFromSerializer(s: Serializer): Mask = Mask(
                    s.readString()!!, s.readInt(), s.readInt(), s.readString(), s.readInt(), s.readInt(),
                    s.readStreamParcelable<Image>(Image::class.java.classLoader), s.readBoolean(), s.readBoolean(), s.readBoolean(),
                    s.readBoolean(), s.readBoolean(), s.readInt(), s.readString(), s.readStreamParcelable<Info>(Info::class.java.classLoader),
                    s.readStreamParcelable<MaskGeo>(MaskGeo::class.java.classLoader), s.readInt(), s.readString(), s.readString(),
                    s.readBoolean())

            override fun newArray(size: Int): Array<Mask?> = arrayOfNulls(size)
        }

        /** One mask of a masks answer; profile or group is its author (owner_id), when the answer named it. */
        fun fromJson(json: JSONObject, profile: UserProfile?, group: Group?): Mask {
            val infoJson = json.optJSONObject("info")
            // Absent keys give null rather than empty strings through the fallback argument.
            val info = infoJson?.let { Info(it.optString("title", null), it.optString("text", null), it.optString("link", null)) }
            val geoJson = json.optJSONArray("geo")
            val geo = geoJson?.let {
                // A geo entry that is not an object leaves a null slot in the array.
                MaskGeo(Array(it.length()) { i ->
                    val l = it.optJSONObject(i)
                    l?.let { MaskGeo.MaskLocation(l.optDouble("latitude"), l.optDouble("longitude"), l.optDouble("radius")) }
                })
            }
            val preview = json.optJSONArray("preview")
            // The author id is the profile's uid, else the group's id negated (group 5 gives -5),
            // else 0. Name and photo likewise prefer the profile over the group, and isDownloaded
            // takes its default false.
            return Mask(
                    json.optString("id"),
                    json.optInt("owner_id"),
                    json.optInt("section_id"),
                    json.optString("url", null),
                    json.optInt("version"),
                    json.optInt("engine_version"),
                    preview?.let { Image(it) },
                    json.optInt("is_new") == 1,
                    json.optInt("intrigue") == 1,
                    json.optInt("need_face_model") == 1,
                    json.optInt("is_hidden") == 1,
                    json.optInt("is_flagged") == 1,
                    json.optInt("sort_order"),
                    json.optString("action_text", null),
                    info,
                    geo,
                    profile?.uid ?: group?.let { -it.id } ?: 0,
                    profile?.fullName ?: group?.name,
                    profile?.photo ?: group?.photo)
        }
    }
}
