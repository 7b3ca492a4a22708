/*
 * Holds a sticker-pack gift attachment: a gift id, the product id and an ImageList of pictures,
 * and its url is always empty. The Serializer form is five ints in a fixed order followed by the
 * image list. The private constructor reads them back in the same order.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.ImageList

/**
 * A gift of a sticker pack: the product id and the gift picture.
 */
class AttachGiftStickersProduct : Attach {
    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var ownerId: Int = 0
    var id: Int = 0
    var productId: Int = 0
    var images: ImageList = ImageList()

    override val url: String
        get() = ""

    constructor()

    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        ownerId = s.readInt()
        id = s.readInt()
        productId = s.readInt()
        // Read last with ImageList's class loader, mirroring serializeTo. Moving either side alone
        // breaks stored data.
        images = s.readStreamParcelable<ImageList>(ImageList::class.java.classLoader)!!
    }

    /** The picture closest to [width] x [height]. */
    fun getImage(width: Int, height: Int) = images.findClosest(width, height)

    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(ownerId)
        s.writeInt(id)
        s.writeInt(productId)
        s.writeStreamParcelable(images)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))

    override fun equals(other: Any?): Boolean =
        other is AttachGiftStickersProduct && localId == other.localId && syncState == other.syncState &&
            ownerId == other.ownerId && id == other.id && productId == other.productId && images == other.images

    /**
     * Skips syncState and productId, though equals compares both, so equal gifts still hash alike.
     * Gifts that differ only in product id share a hash. For example, localId 1, ownerId 2 and id
     * 3 yield 31806 plus the images' hash.
     */
    override fun hashCode(): Int = ((localId * 31 + ownerId) * 31 + id) * 31 + images.hashCode()

    override fun toString(): String = "AttachGiftStickersProduct(localId=$localId, id=$id, productId=$productId)"

    companion object {
        @JvmField
        val CREATOR = object : Serializer.CreatorAdapter<AttachGiftStickersProduct>() {
            override fun createFromSerializer(s: Serializer) = AttachGiftStickersProduct(s)
            override fun newArray(size: Int) = arrayOfNulls<AttachGiftStickersProduct>(size)
        }
    }
}
