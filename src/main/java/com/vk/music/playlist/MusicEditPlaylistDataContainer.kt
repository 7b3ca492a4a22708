package com.vk.music.playlist

import com.vk.core.serialize.Serializer
import com.vk.dto.music.Thumb
import com.vk.music.dto.Playlist
import com.vk.music.dto.ReorderAudioAction
import sova.x.audio.MusicTrack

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
     * Reads fields back in the same order a(s) writes them. Adding, removing or reordering a field
     * means changing both sides together.
     */
    constructor(s: Serializer) : this(
            s.a(),
            s.d(),
            s.h(),
            s.h(),
            s.b(Thumb::class.java.classLoader),
            s.b(Playlist::class.java.classLoader),
            s.c(MusicTrack::class.java.classLoader),
            s.c(MusicTrack::class.java.classLoader) ?: arrayListOf(),
            s.c(MusicTrack::class.java.classLoader) ?: arrayListOf(),
            s.c(ReorderAudioAction::class.java.classLoader) ?: arrayListOf()
    )

    /**
     * The write order here sets the stream layout that the Serializer constructor reads.
     */
    override fun a(s: Serializer) {
        s.a(isEditable)
        s.a(position)
        s.a(title)
        s.a(description)
        s.a(cover)
        s.a(playlist)
        s.d(tracks)
        s.d(addedTracks)
        s.d(removedTracks)
        s.d(reorderActions)
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.c<MusicEditPlaylistDataContainer> {

            override fun a(s: Serializer): MusicEditPlaylistDataContainer {
                return MusicEditPlaylistDataContainer(s)
            }

            override fun newArray(size: Int): Array<MusicEditPlaylistDataContainer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
