/*
 * Holds a playlist's edit state so it can be written to and rebuilt from a Serializer stream. The
 * state covers the editable flag, position, title, description, cover, the playlist, its track
 * list, and pending added, removed and reordered tracks. serializeTo writes the fields in a fixed
 * order, and CREATOR rebuilds the object through the Serializer constructor, which reads them back
 * in that same order.
 */
package com.vk.music.playlist

import com.vk.core.serialize.Serializer
import com.vk.dto.music.Thumb
import com.vk.music.dto.Playlist
import com.vk.music.dto.ReorderAudioAction
import sova.x.audio.MusicTrack

/**
 * tracks and the nullable fields may stay null, while the three change lists are non-null and
 * default to empty lists.
 */
class MusicEditPlaylistDataContainer(
        @JvmField var isEditable: Boolean = false,
        @JvmField var position: Int = 0,
        @JvmField var title: String? = null,
        @JvmField var description: String? = null,
        @JvmField var cover: Thumb? = null,
        @JvmField var playlist: Playlist? = null,
        @JvmField var tracks: ArrayList<MusicTrack>? = null,
        @JvmField var addedTracks: ArrayList<MusicTrack> = arrayListOf(),
        @JvmField var removedTracks: ArrayList<MusicTrack> = arrayListOf(),
        @JvmField var reorderActions: ArrayList<ReorderAudioAction> = arrayListOf()) : Serializer.StreamParcelableAdapter() {

    /**
     * Reads fields back in the same order serializeTo(s) writes them. Adding, removing or reordering a field
     * means changing both sides together.
     */
    constructor(s: Serializer) : this(
            s.readBoolean(),
            s.readInt(),
            s.readString(),
            s.readString(),
            s.readStreamParcelable(Thumb::class.java.classLoader),
            s.readStreamParcelable(Playlist::class.java.classLoader),
            s.readStreamParcelableArrayList(MusicTrack::class.java.classLoader),
            s.readStreamParcelableArrayList(MusicTrack::class.java.classLoader) ?: arrayListOf(),
            s.readStreamParcelableArrayList(MusicTrack::class.java.classLoader) ?: arrayListOf(),
            s.readStreamParcelableArrayList(ReorderAudioAction::class.java.classLoader) ?: arrayListOf()
    )

    override fun serializeTo(s: Serializer) {
        s.writeBoolean(isEditable)
        s.writeInt(position)
        s.writeString(title)
        s.writeString(description)
        s.writeStreamParcelable(cover)
        s.writeStreamParcelable(playlist)
        // tracks gets no empty-list fallback on read, unlike the three lists after it, so code
        // reading a restored container must allow a null tracks.
        s.writeStreamParcelableList(tracks)
        // addedTracks, removedTracks and reorderActions are rebuilt with an empty list whenever
        // the stream yields null, so they stay non-null after a round trip.
        s.writeStreamParcelableList(addedTracks)
        s.writeStreamParcelableList(removedTracks)
        s.writeStreamParcelableList(reorderActions)
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<MusicEditPlaylistDataContainer> {

            // Delegates to the Serializer constructor, so the read order lives in one place.
            override fun createFromSerializer(s: Serializer): MusicEditPlaylistDataContainer {
                return MusicEditPlaylistDataContainer(s)
            }

            // Returns an array of nulls for the caller to fill.
            override fun newArray(size: Int): Array<MusicEditPlaylistDataContainer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
