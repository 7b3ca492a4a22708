/*
 * Holds a link attachment: the target link, its preview texts and images, an optional
 * call-to-action button, a link target and an optional AMP part. The url getter returns the link
 * itself, and label returns the AMP url when one is present. Instances are created empty, from a
 * url string, by copying another link, or from a Serializer stream via CREATOR. serializeTo and
 * deserialize share one field order, and writeToParcel routes Parcel writes through serializeTo.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.ButtonActionType
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.LinkTarget

class AttachLink : Attach, AttachLabeled {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    /**
     * Fixed at 0 and never serialized, copied or compared, so every link reports owner 0.
     */
    override val ownerId: Int = 0

    var link: String = ""

    var title: String = ""
    var description: String = ""
    var caption: String = ""
    var imageList: List<Image> = ArrayList()
    var buttonText: String = ""
    var buttonActionType: ButtonActionType = ButtonActionType.OPEN_URL
    var buttonActionUrl: String = ""
    var buttonActionGroupId: Int = 0
    var target: LinkTarget = LinkTarget.DEFAULT

    /**
     * Null means there is no AMP part, and label then returns null.
     */
    var amp: AMP? = null

    // The attach url is the link itself
    override val url: String
        get() = link

    override val label: String?
        get() = amp?.url

    constructor()

    constructor(link: AttachLink) {
        localId = link.localId
        syncState = link.syncState
        this.link = link.link
        title = link.title
        description = link.description
        caption = link.caption
        // The copy refers to the same list object as the source rather than a new ArrayList.
        imageList = link.imageList
        buttonText = link.buttonText
        buttonActionType = link.buttonActionType
        buttonActionUrl = link.buttonActionUrl
        buttonActionGroupId = link.buttonActionGroupId
        target = link.target
        amp = link.amp
    }

    /**
     * Only link is set; every other field keeps its default, such as OPEN_URL for the button
     * action, DEFAULT for the target and null for amp.
     */
    constructor(url: String) {
        this.link = url
    }

    fun hasImages(): Boolean {
        return imageList.isNotEmpty()
    }

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(localId)
        serializer.writeInt(syncState.toInt())
        serializer.writeString(link)
        serializer.writeString(title)
        serializer.writeString(description)
        serializer.writeString(caption)
        serializer.writeStreamParcelableList(imageList)
        serializer.writeString(buttonText)
        // Enums are stored as their typeAsInt codes and restored with fromTypeAsInt, so each code
        // must map back to the same constant for a round trip to keep the value.
        serializer.writeInt(buttonActionType.typeAsInt)
        serializer.writeString(buttonActionUrl)
        serializer.writeInt(buttonActionGroupId)
        serializer.writeInt(target.typeAsInt)
        // Last in the layout; deserialize reads it after the target code, using the AMP class
        // loader.
        serializer.writeStreamParcelable(amp)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        Serializer.of(dest).let(::serializeTo)
    }

    override fun describeContents(): Int = 0

    private constructor(serializer: Serializer) {
        deserialize(serializer)
    }

    private fun deserialize(serializer: Serializer) {
        localId = serializer.readInt()
        syncState = AttachSyncState.fromInt(serializer.readInt())
        link = serializer.readString()!!
        title = serializer.readString()!!
        description = serializer.readString()!!
        caption = serializer.readString()!!
        imageList = serializer.createTypedArrayList(Image.CREATOR)!!
        buttonText = serializer.readString()!!
        buttonActionType = ButtonActionType.fromTypeAsInt(serializer.readInt())
        buttonActionUrl = serializer.readString()!!
        buttonActionGroupId = serializer.readInt()
        target = LinkTarget.fromTypeAsInt(serializer.readInt())
        amp = serializer.readStreamParcelable(AMP::class.java.classLoader)
    }

    /**
     * Compares all thirteen stored fields, including amp through its own equals; ownerId is left
     * out, since it is always 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachLink
        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (link != other.link) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (caption != other.caption) return false
        if (imageList != other.imageList) return false
        if (buttonText != other.buttonText) return false
        if (buttonActionType != other.buttonActionType) return false
        if (buttonActionUrl != other.buttonActionUrl) return false
        if (buttonActionGroupId != other.buttonActionGroupId) return false
        if (target != other.target) return false
        if (amp != other.amp) return false
        return true
    }

    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + link.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + caption.hashCode()
        result = 31 * result + imageList.hashCode()
        result = 31 * result + buttonText.hashCode()
        result = 31 * result + buttonActionType.hashCode()
        result = 31 * result + buttonActionUrl.hashCode()
        result = 31 * result + buttonActionGroupId
        result = 31 * result + target.hashCode()
        // A null amp contributes 0, so links without an AMP part do not differ on this term.
        result = 31 * result + (amp?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "AttachLink(localId=$localId, syncState=$syncState, buttonActionType=$buttonActionType, buttonActionGroupId=$buttonActionGroupId, target=$target)"


    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable machinery
         * looks for it.
         */
        @JvmField
        val CREATOR: Serializer.Creator<AttachLink> = object : Serializer.Creator<AttachLink> {
            override fun createFromSerializer(serializer: Serializer) = AttachLink(serializer)
            override fun newArray(size: Int) = arrayOfNulls<AttachLink>(size)
        }
    }
}
