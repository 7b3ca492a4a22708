/*
 * Podcast episode attached to a message, written to and read back from the stream serializer.
 * CREATOR rebuilds it directly with named arguments in the same order serializeTo writes them,
 * with title and image allowed to be null.
 */
package com.vk.im.engine.models.content

import com.vk.core.serialize.Serializer
import com.vk.dto.common.Image

class PodcastEpisode(
    val id: Int,
    val ownerId: Int,
    val artist: String,
    val title: String?,
    val image: Image?
) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeInt(ownerId)
        serializer.writeString(artist)
        // Title may be null and is written as such; artist is read back with a non-null assertion.
        serializer.writeString(title)
        serializer.writeStreamParcelable(image)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is PodcastEpisode -> false
            else -> (id == other.id && ownerId == other.ownerId && artist == other.artist
                    && title == other.title && image == other.image)
        }
    }

    /**
     * Null title or image contributes 0, so an episode with both null hashes only on id, ownerId
     * and artist.
     */
    override fun hashCode(): Int {
        return (31 * (31 * (31 * (31 * id + ownerId) + artist.hashCode()) + (title?.hashCode() ?: 0))
                + (image?.hashCode() ?: 0))
    }

    override fun toString(): String {
        return "PodcastEpisode(id=$id, ownerId=$ownerId, artist=$artist, title=$title, image=$image)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.CreatorAdapter<PodcastEpisode>() {
            // A null artist in the stream throws NullPointerException here, while a missing title
            // or image stays null.
            override fun createFromSerializer(serializer: Serializer): PodcastEpisode =
                PodcastEpisode(
                    id = serializer.readInt(),
                    ownerId = serializer.readInt(),
                    artist = serializer.readString()!!,
                    title = serializer.readString(),
                    image = serializer.readStreamParcelable<Image>(Image::class.java.classLoader)
                )

            override fun newArray(size: Int): Array<PodcastEpisode?> = arrayOfNulls(size)
        }
    }
}
