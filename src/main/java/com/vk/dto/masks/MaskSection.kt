package com.vk.dto.masks

import com.vk.core.serialize.Serializer

/**
 * A section of the masks catalogue (its icon and name head the masks of the section). The "recent"
 * section holds the masks this device has downloaded (MaskManager fills it from the cache).
 */
class MaskSection(
        val id: Int,
        val iconUrl: String?,
        val name: String?,
        val hasNew: Boolean,
        var count: Int
) : Serializer.StreamParcelableAdapter() {

    fun isRecent(): Boolean = id == RECENT_ID

    fun setMasksCount(count: Int) {
        this.count = count
    }

    fun copy(): MaskSection = MaskSection(id, iconUrl, name, hasNew, count)

    override fun equals(other: Any?): Boolean = this === other || other is MaskSection && id == other.id

    override fun hashCode(): Int = id

    override fun serializeTo(s: Serializer) {
        s.writeInt(id)
        s.writeString(iconUrl)
        s.writeString(name)
        s.writeBoolean(hasNew)
        s.writeInt(count)
    }

    companion object {
        /** The catalogue's section of recently used masks. */
        private const val RECENT_ID = -1
        /** The section put first for a mask opened by link (StoryCreateView's preselected mask). */
        private const val DEFAULT_ID = -2
        /** A mask picked outside any section. */
        private const val NO_SECTION_ID = 0

        @JvmStatic
        fun getDefaultId(): Int = DEFAULT_ID

        @JvmStatic
        fun getSectionId(): Int = NO_SECTION_ID

        @JvmField
        val CREATOR: Serializer.Creator<MaskSection> = object : Serializer.CreatorAdapter<MaskSection>() {
            override fun createFromSerializer(s: Serializer): MaskSection =
                    MaskSection(s.readInt(), s.readString(), s.readString(), s.readBoolean(), s.readInt())

            override fun newArray(size: Int): Array<MaskSection?> = arrayOfNulls(size)
        }
    }
}
