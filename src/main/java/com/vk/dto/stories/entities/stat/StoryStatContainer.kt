/*
 * Wraps a list of TextStatInfo entries so they can be written to a Serializer stream, rebuilt
 * through CREATOR, or exported as a JSON array that holds one object per entry in list order.
 */
package com.vk.dto.stories.entities.stat

import com.vk.core.serialize.Serializer
import org.json.JSONArray

class StoryStatContainer(private val stats: List<TextStatInfo>) : Serializer.StreamParcelableAdapter() {

    fun toJson(): JSONArray {
        return JSONArray().also {
            stats.map(TextStatInfo::toJson).forEach(it::put)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<StoryStatContainer> = object : Serializer.CreatorAdapter<StoryStatContainer>() {
            // A null list read from the stream becomes an empty list, so stats is never null after
            // reading.
            override fun createFromSerializer(serializer: Serializer): StoryStatContainer =
                StoryStatContainer(
                    serializer.readStreamParcelableList<TextStatInfo>(TextStatInfo::class.java.classLoader)?.toList().orEmpty()
                )

            override fun newArray(i: Int): Array<StoryStatContainer?> = arrayOfNulls(i)
        }
    }

    override fun serializeTo(serializer: Serializer) {
        serializer.writeList(stats)
    }
}
