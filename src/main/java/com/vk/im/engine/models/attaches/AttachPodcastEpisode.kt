/*
 * Podcast-episode attach that holds its ids, local sync state and a PodcastEpisode, and
 * round-trips them through Serializer. serializeTo writes the four integers and then the episode,
 * and CREATOR reads them back in the same order, so any new field must go into both at the same
 * position.
 */
package com.vk.im.engine.models.attaches

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.content.PodcastEpisode

class AttachPodcastEpisode(
    override val id: Int = 0,
    override val ownerId: Int = 0,
    override var localId: Int = 0,
    override var syncState: AttachSyncState = AttachSyncState.DONE,
    val episode: PodcastEpisode
) : Serializer.StreamParcelableAdapter(), AttachWithId {
    /**
     * Joins ownerId and id with an underscore; for example, ownerId 5 and id 12 end the address
     * with podcast5_12.
     */
    override val url: String
        get() = "https://social.example/podcast${ownerId}_${id}"

    override fun serializeTo(s: Serializer) {
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeInt(localId)
        // syncState is stored in its int form and decoded by AttachSyncState.fromInt when read
        // back.
        s.writeInt(syncState.toInt())
        s.writeParcelable(episode)
    }

    /**
     * Copy constructor; the new object shares the same episode instance instead of copying it.
     */
    constructor(episode: AttachPodcastEpisode) : this(
        episode.id,
        episode.ownerId,
        episode.localId,
        episode.syncState,
        episode.episode
    )

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<AttachPodcastEpisode> {
            override fun createFromSerializer(s: Serializer) = AttachPodcastEpisode(
                id = s.readInt(),
                ownerId = s.readInt(),
                localId = s.readInt(),
                syncState = AttachSyncState.fromInt(s.readInt()),
                episode = s.readParcelable<PodcastEpisode>(PodcastEpisode::class.java.classLoader)!!
            )

            override fun newArray(size: Int) = arrayOfNulls<AttachPodcastEpisode>(size)
        }
    }
}
