/*
 * An immutable poll background tile holding an id, a color and an image list; it writes itself to
 * a Serializer and is rebuilt through CREATOR, which calls the private serializer constructor.
 */
package com.vk.im.engine.models.polls

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.ImageList

data class PollBgTile(
    val id: Int = 0,
    val color: Int = 0,
    val images: ImageList = ImageList()
) : PollBg {
    /**
     * Reads the fields in the order serializeTo writes them: two ints, then the ImageList. If the
     * stream yields a null ImageList, the !! throws.
     */
    private constructor(serializer: Serializer) : this(
        serializer.readInt(),
        serializer.readInt(),
        serializer.readStreamParcelable(ImageList::class.java.classLoader)!!
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeInt(color)
        serializer.writeStreamParcelable(images)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<PollBgTile> = object :
            Serializer.Creator<PollBgTile> {
            override fun createFromSerializer(serializer: Serializer): PollBgTile {
                return PollBgTile(serializer)
            }

            override fun newArray(size: Int): Array<PollBgTile?> {
                return arrayOfNulls(size)
            }
        }
    }
}
