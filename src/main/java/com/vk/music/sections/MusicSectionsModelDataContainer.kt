/*
 * Carries a nullable list of sections and a title through a Serializer stream, so this sections
 * model state can be saved and rebuilt through CREATOR.
 */
package com.vk.music.sections

import com.vk.core.serialize.Serializer
import com.vk.music.dto.Section

class MusicSectionsModelDataContainer(
        var sections: ArrayList<Section>? = null,
        var title: String? = null) : Serializer.StreamParcelableAdapter() {

    /**
     * This must mirror serializeTo(s), with sections first and then title. Changing either side alone
     * misreads the stream.
     */
    constructor(s: Serializer) : this(
            s.readStreamParcelableArrayList(Section::class.java.classLoader),
            s.readString()
    )

    override fun serializeTo(s: Serializer) {
        // sections is written as given and read back without an empty-list fallback, so a restored
        // container may hold null.
        s.writeStreamParcelableList(sections)
        s.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<MusicSectionsModelDataContainer> {

            // Rebuilds through the Serializer constructor that reads sections, then title.
            override fun createFromSerializer(s: Serializer): MusicSectionsModelDataContainer {
                return MusicSectionsModelDataContainer(s)
            }

            override fun newArray(size: Int): Array<MusicSectionsModelDataContainer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
