package com.vk.music.sections

import com.vk.core.serialize.Serializer
import com.vk.music.dto.Section

class MusicSectionsModelDataContainer(
        var sections: ArrayList<Section>? = null,
        var title: String? = null) : Serializer.StreamParcelableAdapter() {

    /**
     * This must mirror a(s), with sections first and then title. Changing either side alone
     * misreads the stream.
     */
    constructor(s: Serializer) : this(
            s.c(Section::class.java.classLoader),
            s.h()
    )

    override fun a(s: Serializer) {
        s.d(sections)
        s.a(title)
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.c<MusicSectionsModelDataContainer> {

            override fun a(s: Serializer): MusicSectionsModelDataContainer {
                return MusicSectionsModelDataContainer(s)
            }

            override fun newArray(size: Int): Array<MusicSectionsModelDataContainer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
